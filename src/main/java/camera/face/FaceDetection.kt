/*
 * Runs ML Kit face detection on a bitmap as a suspend call, and builds a matrix that maps a
 * rotated camera frame onto a target size. detectFaces wraps the detector task and resumes with
 * the found faces through FaceResultCallback, or with an empty list on failure.
 * createTransformMatrix stands alone: it centres the frame, rotates it, scales it and moves it
 * back to the centre.
 */
package camera.face

import android.graphics.Bitmap
import android.graphics.Matrix
import com.google.android.gms.tasks.OnSuccessListener
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetector
import logging.AppLogger
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlin.math.abs

object FaceDetection {

    suspend fun detectFaces(
       detector: FaceDetector,
       imageBitmap: Bitmap
    ): List<Face> {
        // The bitmap is passed with rotation 0, so it must already be upright; the task completes
        // once, so only one listener resumes.
        return suspendCoroutine { continuation ->
            val image = InputImage.fromBitmap(imageBitmap, 0)
            // A frame that the detector fails on counts as one without a face.
            detector.process(image).addOnSuccessListener(
                FaceResultCallback(continuation)
            ).addOnFailureListener { continuation.resume(emptyList()) }
        }
    }

    class FaceResultCallback(
        private val cont: Continuation<List<Face>>
        ) : OnSuccessListener<List<Face>> {
        override fun onSuccess(result: List<Face>) {
            onFacesDetected(result)
        }

        fun onFacesDetected(result: List<Face>) {
            cont.resume(result)
        }
    }

    /**
     * Builds a matrix that rotates a source frame and scales it to the destination size.
     */
    fun createTransformMatrix(
        srcWidth: Int,
        srcHeight: Int,
        dstWidth: Int,
        dstHeight: Int,
        applyRotation: Int,
        maintainAspectRatio: Boolean
    ): Matrix {
        val matrix = Matrix()
        if (applyRotation != 0) {
            if (applyRotation % 90 != 0) {
                AppLogger.warn("Rotation of $applyRotation % 90 != 0")
            }
            // The rotation is about the source centre, so the centre is moved to the origin first
            // and then moved to the destination centre at the end.
            matrix.postTranslate(-srcWidth / 2.0f, -srcHeight / 2.0f)
            matrix.postRotate(applyRotation.toFloat())
        }
        // Swaps the axes for quarter turns: 90 gives (90+90)%180 = 0, so they swap; 180 gives
        // 270%180 = 90, so they don't.
        val transpose = (abs(applyRotation) + 90) % 180 == 0
        val inWidth = if (transpose) srcHeight else srcWidth
        val inHeight = if (transpose) srcWidth else srcHeight
        if (inWidth != dstWidth || inHeight != dstHeight) {
            val scaleFactorX = dstWidth / inWidth.toFloat()
            val scaleFactorY = dstHeight / inHeight.toFloat()
            if (maintainAspectRatio) {
                // The larger factor fills the destination, for example 640x480 into 300x300 gives
                // factors 0.469 and 0.625 and uses 0.625, so the 400 px width overflows and is cut
                // off.
                val scaleFactor = maxOf(scaleFactorX, scaleFactorY)
                matrix.postScale(scaleFactor, scaleFactor)
            } else {
                matrix.postScale(scaleFactorX, scaleFactorY)
            }
        }
        if (applyRotation != 0) {
            // Only the rotated path was moved to the origin, so an unrotated frame stays anchored
            // at the top-left corner.
            matrix.postTranslate(dstWidth / 2.0f, dstHeight / 2.0f)
        }
        return matrix
    }
}
