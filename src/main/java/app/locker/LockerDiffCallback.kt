/*
 * Tells DiffUtil how two snapshots of the locker list relate: rows match by package name, and any
 * banner matches any banner. Row contents are compared with PackageItem equality, and banners
 * always count as unchanged. Every changed pair gets a non-empty payload, so the adapter takes its
 * partial-update path.
 */
package app.locker

import androidx.recyclerview.widget.DiffUtil
import app.ads.BannerAdView

class LockerDiffCallback(private val oldItems: List<Any>, private val newItems: List<Any>) : DiffUtil.Callback() {
    override fun getOldListSize(): Int = oldItems.size

    override fun getNewListSize(): Int = newItems.size

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        return when {
            oldItem is BannerAdView && newItem is BannerAdView -> true
            oldItem is PackageItem && newItem is PackageItem -> oldItem == newItem
            else -> false
        }
    }

    /**
     * Rows are the same item when they show the same package; any banner matches any banner.
     */
    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        val oldItem = oldItems[oldItemPosition]
        val newItem = newItems[newItemPosition]

        // Two banners both yield a null pkg, so they match. A banner and a row fail the class
        // check.
        return oldItem::class.java.name == newItem::class.java.name &&
                (oldItem as? PackageItem)?.pkg == (newItem as? PackageItem)?.pkg
    }

    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? = 0
}
