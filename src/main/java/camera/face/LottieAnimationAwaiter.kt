package camera.face

import android.animation.Animator
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

object LottieAnimationAwaiter {
    /**
     * Playback starts first, then the coroutine waits for the end callback; cancel and repeat
     * events do not resume it.
     */
    suspend fun LottieAnimationView.awaitAnimation() {
        playAnimation()
        suspendCancellableCoroutine<Unit> { cont ->
            addAnimatorListener(AnimationEndListener(cont))
        }
    }

    class AnimationEndListener(
        private val cont: CancellableContinuation<Unit>
    ) : Animator.AnimatorListener {
        override fun onAnimationStart(animation: Animator) = Unit

        override fun onAnimationEnd(animation: Animator) {
            // The isActive check prevents a second resume if the animation ends again after the
            // coroutine resumed or was cancelled.
            if (cont.isActive) cont.resume(Unit)
        }

        override fun onAnimationCancel(animation: Animator) = Unit

        override fun onAnimationRepeat(animation: Animator) = Unit
    }
}
