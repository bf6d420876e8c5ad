package activityresult

/** A result could not be awaited: no activity handles the intent, or the host is gone. */
class ActivityResultException(message: String? = null, cause: Throwable? = null) : Exception(message, cause)
