/*
 * Backs fragment properties with the fragment's arguments Bundle, so the values survive recreation
 * along with the arguments. Each delegate reads the Bundle entry named after the property and
 * passes it through a fallback.
 */
package args

import android.os.Bundle
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/** Property delegates kept in the fragment's arguments Bundle, keyed by the property name. */
object FragmentArguments {

    /** A missing key reads as [default]. */
    fun <F : Fragment, T> withDefault(fragment: F, default: T): ReadWriteProperty<F, T> =
        BundleArgument { value -> value ?: default }

    /** A missing key reads as null. */
    @Suppress("UNCHECKED_CAST")
    fun <F : Fragment, T> argument(fragment: F): ReadWriteProperty<F, T> =
        BundleArgument { value -> value as T }

    private class BundleArgument<F : Fragment, T>(
        private val orElse: (T?) -> T
    ) : ReadWriteProperty<F, T> {

        @Suppress("UNCHECKED_CAST", "DEPRECATION")
        override fun getValue(thisRef: F, property: KProperty<*>): T =
            orElse(thisRef.arguments?.get(property.name) as T?)

        override fun setValue(thisRef: F, property: KProperty<*>, value: T) {
            // A fragment without arguments gets a new Bundle; bundleOf picks the put call for the
            // value's type, and putAll leaves other keys untouched.
            val args = thisRef.arguments ?: Bundle().also { thisRef.arguments = it }
            args.putAll(bundleOf(property.name to value))
        }
    }
}
