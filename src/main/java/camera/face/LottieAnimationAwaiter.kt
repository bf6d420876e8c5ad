package camera.face

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object LottieAnimationAwaiter {
    /**
     * Playback starts first, then the coroutine waits for the end callback; cancel and repeat
     * events do not resume it. The listener is removed at the end or when the wait is cancelled.
     */
    suspend fun LottieAnimationView.awaitAnimation() {
        playAnimation()
        suspendCancellableCoroutine<Unit> { cont ->
            val listener = AnimationEndListener(cont)
            addAnimatorListener(listener)
            cont.invokeOnCancellation { removeAnimatorListener(listener) }
        }
    }

    class AnimationEndListener(
        private val cont: CancellableContinuation<Unit>
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit

        override fun onAnimationEnd(animation: Animator) {
            animation.removeListener(this)
            // The isActive check prevents a second resume if the animation ends again after the
            // coroutine resumed or was cancelled.
            if (cont.isActive) cont.resume(Unit)
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    }
}
