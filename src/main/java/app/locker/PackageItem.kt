/*
 * Holds one app row: its label, kind description, package name and lock state. The lock icon
 * resource is derived from the lock state. Value equality over all fields lets the diff callback
 * find rows whose lock state or text changed.
 */
package app.locker

import com.app.bm.stone.peter.fingerprintpasscodeapplock.R

class PackageItem(
    val title: String,
    val description: String,
    val pkg: String,
    val isLocked: Boolean,
) {
    val imageLockRes = if (isLocked) R.drawable.fr_locker_lock else R.drawable.fr_locker_lock_open

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PackageItem

        if (title != other.title) return false
        if (description != other.description) return false
        if (pkg != other.pkg) return false
        if (isLocked != other.isLocked) return false
        if (imageLockRes != other.imageLockRes) return false

        return true
    }

    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + description.hashCode()
        result = 31 * result + pkg.hashCode()
        result = 31 * result + isLocked.hashCode()
        // imageLockRes is already an Int resource id, so it is added directly without calling
        // hashCode.
        result = 31 * result + imageLockRes
        return result
    }

    override fun toString(): String {
        return "PackageItem(title=$title, description=$description, pkg=$pkg, isLocked=$isLocked)"
    }
}
