/*
 * Shows a list of packages with their lock state and flips a package's lock when its row is
 * tapped. Rows come from the view model's items flow, and each emission is diffed against the
 * adapter's current list before that list is replaced and the changes dispatched. The scroll
 * position is saved in onPause and restored into a new layout manager in onViewCreated, so it
 * survives the view being rebuilt while the fragment lives.
 */
package app.locker

import android.os.Build
import android.os.Bundle
import android.os.Parcelable
import android.view.HapticFeedbackConstants
import android.view.View
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewModelScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.common.CommonIds
import repository.LockedApp
import com.app.bm.stone.peter.fingerprintpasscodeapplock.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class LockerFragment : Fragment(R.layout.fragment_locker) {

    private lateinit var viewModel: LockerViewModel
    private lateinit var adapter: LockerAdapter
    private var savedLayoutState: Parcelable? = null
    /**
     * Holds the last background toggle; while it is active, further taps are dropped so a row is
     * not toggled twice at once.
     */
    private var clickJob: Job? = null

    override fun onPause() {
        super.onPause()
        savedLayoutState =
            view!!.findViewById<RecyclerView>(CommonIds.recyclerView).layoutManager?.onSaveInstanceState()
    }

    private fun onLockItemClicked(holder: LockerAdapter.RowViewHolder, item: PackageItem) {

        if (clickJob?.isActive == true) {
            return
        }

        // The direction comes from the tapped item's state: a locked item is unlocked and an
        // unlocked one locked, then the row gives haptic feedback.
        val toggle = suspend {

            if (item.isLocked) {
                viewModel.unlockApp(item.pkg)
            } else {
                viewModel.lockApp(item.pkg)
            }
            holder.root.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS)

        }

        // API 16 runs the toggle synchronously on the calling thread
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // This path blocks the calling thread until the toggle ends and never sets clickJob,
            // so the active-job guard does not apply here.
            runBlocking { toggle() }
        } else {
            // Runs in the view model's scope, so the toggle is tied to the view model's life
            // rather than the fragment view's.
            clickJob = viewModel.viewModelScope.launch(Dispatchers.IO) { toggle() }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel = ViewModelProvider(this)[LockerViewModel::class.java]
        adapter = LockerAdapter { holder, item -> onLockItemClicked(holder, item) }
        val list = view.findViewById<RecyclerView>(CommonIds.recyclerView)
        list.setHasFixedSize(true)
        val layoutManager = LinearLayoutManager(requireContext())
        // savedLayoutState is null on first creation, and then nothing is restored; it is applied
        // before the manager is attached so the list reopens at the saved position.
        layoutManager.onRestoreInstanceState(savedLayoutState)
        list.layoutManager = layoutManager
        list.adapter = adapter

        viewLifecycleOwner.lifecycleScope.launch {
            // collectLatest abandons handling of an older list when a newer one arrives.
            viewModel.items.collectLatest { items ->
                val diffUtilResult =
                    DiffUtil.calculateDiff(LockerDiffCallback(adapter.items, items))
                // The diff was computed from the old adapter list, so the list is swapped only
                // after diffing and before dispatching the updates.
                adapter.items = items
                diffUtilResult.dispatchUpdatesTo(adapter)
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        view?.findViewById<RecyclerView>(CommonIds.recyclerView)?.adapter = null
    }

}
