/*
 * Splits a permission answer into Granted and Denied. The two Denied subclasses let callers choose
 * between asking again and sending the user to the app's settings page.
 */
package permissions

/** The outcome of a runtime permission request. */
sealed class PermissionResult {
    object Granted : PermissionResult()

    sealed class Denied : PermissionResult() {
        /** Denied; the system would show the request again. */
        class Rationale : Denied()

        /** Denied for good: only the app's settings page can grant it now. */
        class Permanent : Denied()
    }
}
