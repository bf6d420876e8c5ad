/*
 * Shows a mixed list of banner ads and app rows in a RecyclerView, and picks the holder type by
 * whether each entry is a BannerAdView. Rows are inflated with a click listener that looks up the
 * entry at click time and passes it to the optional callback. A full bind loads the app icon and
 * texts. A bind with payloads only refreshes the lock icon and shows a lock or unlock toast.
 * Recycling takes the banner out of its card and cancels a row's pending icon load.
 */
package app.locker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import app.ads.BannerAdView
import common.Ids
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import imageloader.ImageLoadTask
import splitties.toast.toast

class LockerAdapter(private val clickListener: ((LockerAdapter.RowViewHolder, PackageItem) -> Unit)?) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Each entry is either a BannerAdView or a PackageItem. Anything that is not a banner is
     * treated as a row and cast to PackageItem when bound.
     */
    var items = listOf<Any>()

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is BannerAdView -> TYPE_AD
            else -> TYPE_ROW
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        TYPE_AD -> {
            val ad = CardView(parent.context)
            ad.cardElevation = 40f
            // Full width and wrap height, so the banner card takes the size of the ad it holds.
            ad.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            AdViewHolder(ad)
        }
        else -> {
            val inflater = parent.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            val view = inflater.inflate(R.layout.fragment_locker_row, parent, false)
            val holder = RowViewHolder(view)
            // The listener is set once per holder. The entry is looked up on click through
            // adapterPosition, so the listener still finds the right row after it moves or is
            // rebound.
            holder.root.setOnClickListener { onRowClick(holder, it) }
            holder
        }
    }

    @Suppress("NON_EXHAUSTIVE_WHEN")
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is AdViewHolder -> {
                // A banner view can have only one parent, so it is removed from whatever card held
                // it before it is added here.
                val ad = items[position] as BannerAdView
                (ad.parent as? ViewGroup)?.removeAllViews()
                (holder.itemView as CardView).addView(ad)
            }
            is RowViewHolder -> {
                val item = items[position] as PackageItem
                // The load task is stored in the tag so that onViewRecycled can cancel it when the
                // holder is reused.
                holder.iconView.tag = ImageLoadTask(holder.iconView).execute(item.pkg)
                holder.titleView.text = item.title
                holder.descriptionView.text = item.description
                holder.lockIconView.setImageResource(item.imageLockRes)
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int, payloads: MutableList<Any>) {
        when {
            // An empty payload list means a full rebind. LockerDiffCallback returns a payload for
            // every changed pair, so the other branch runs for rows whose contents changed in
            // place.
            payloads.isEmpty() -> onBindViewHolder(holder, position)
            else -> {
                holder as RowViewHolder
                val item = items[position] as PackageItem
                // update lock/unlock image
                holder.lockIconView.setImageResource(item.imageLockRes)

                val toastText = if (item.isLocked) R.string.toast_lock else R.string.toast_unlock
                toast(toastText)
            }
        }
    }

    private fun onRowClick(holder: RowViewHolder, view: View) {
        // adapterPosition is -1 when the holder has no position. getOrNull then returns null,
        // which goes to the not-a-row branch.
        val item = items.getOrNull(holder.adapterPosition)
        if (item !is PackageItem) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(IllegalStateException("not lock item!"))
            return
        }
        clickListener?.invoke(holder, item)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder is AdViewHolder) {
            val adView = holder.itemView as CardView
            // This frees the banner so the next bind can attach it to another card.
            adView.removeAllViews()
        }
        if (holder !is RowViewHolder) return
        (holder.iconView.tag as? ImageLoadTask)?.cancel(true)
        // Clearing both images stops a reused row from briefly showing the previous app's icons.
        holder.iconView.setImageDrawable(null)
        holder.lockIconView.setImageDrawable(null)
    }

    class AdViewHolder(view: CardView) : RecyclerView.ViewHolder(view)

    class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val root = view
        val iconView: ImageView = root.findViewById(Ids.iconId)
        val titleView: TextView = root.findViewById(Ids.titleId)
        val descriptionView: TextView = root.findViewById(Ids.descriptionId)
        val lockIconView: ImageView = root.findViewById(Ids.lockIconId)
    }

    companion object {
        private const val TYPE_ROW = 0
        private const val TYPE_AD = 1
    }
}
