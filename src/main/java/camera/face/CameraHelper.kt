package camera.face

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.view.Surface
import android.view.WindowManager
import logging.AppLogger
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object CameraHelper {

    /**
     * Creates a [CameraCaptureSession] and suspends the current
     * coroutine
     */
    suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler?
    ): CameraCaptureSession = suspendCoroutine { cont ->
        device.createCaptureSession(targets, SessionStateCallback(cont, device), handler)
    }

    /**
     * Resumes the waiting coroutine once the session settles: with the session when configured, or
     * with a RuntimeException when configuration fails.
     */
    private class SessionStateCallback(
        private val cont: Continuation<CameraCaptureSession>,
        private val device: CameraDevice
    ) : CameraCaptureSession.StateCallback() {
        override fun onConfigured(session: CameraCaptureSession) {
            cont.resume(session)
        }

        override fun onConfigureFailed(session: CameraCaptureSession) {
            AppLogger.warn("device id=${session.device.id}")
            // The message uses the id of the device the session was requested on.
            val exc = RuntimeException("Camera ${device.id} session configuration failed")
            cont.resumeWithException(exc)
        }
    }

    /**
     * Returns the camera id with facing
     * [CameraCharacteristics.LENS_FACING] same as [CameraCharacteristics.LENS_FACING_FRONT],
     * or null if there is none
     */
    fun getFrontCameraId(cm: CameraManager) = cm.cameraIdList.firstOrNull {
        // Characteristics are read per id in list order; the first front-facing camera wins, and
        // later ones are never queried.
        val cameraCharacteristics = cm.getCameraCharacteristics(it)
        // The !! throws NullPointerException if a camera reports no facing, ending the whole
        // search instead of skipping that camera.
        val cameraDirection = cameraCharacteristics.get(CameraCharacteristics.LENS_FACING)!!
        cameraDirection == CameraCharacteristics.LENS_FACING_FRONT
    }

    /**
     * Returns the current display rotation in degrees
     */
    fun getDisplayRotation(ctx: Context): Int {
        val rotation =
            (ctx.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.rotation
        // Maps the Surface.ROTATION_* constant to degrees; any unrecognised value is treated as 0.
        return when (rotation) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
    }

    /**
     * Returns the [camId] sensor orientation relative to the vertical orientation of the display
     */
    fun getSensorOrientation(cm: CameraManager, camId: String): Int {
        // The !! throws NullPointerException if the camera does not report a sensor orientation.
        return cm.getCameraCharacteristics(camId).get(CameraCharacteristics.SENSOR_ORIENTATION)!!
    }

    /**
     * Simplified version of [android.hardware.camera2.CameraManager.openCamera]
     * that opens the camera in a blocking manner.
     *
     * Only suspends the method not the thread.
     * Resumes with null if the camera reports an error or is disconnected while opening.
     */
    @SuppressLint("MissingPermission")
    suspend fun openCamera(
        manager: CameraManager,
        cameraId: String,
        handler: Handler? = null
    ): CameraDevice? = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, DeviceStateCallback(cont, cameraId), handler)
    }

    /**
     * Resumes the openCamera caller with the opened device, or with null after an error or a
     * disconnect.
     */
    private class DeviceStateCallback(
        private val cont: CancellableContinuation<CameraDevice?>,
        private val cameraId: String
    ) : CameraDevice.StateCallback() {

        /**
         * If the waiting coroutine was cancelled before the camera opened, the device is closed
         * instead of being handed on.
         */
        override fun onOpened(device: CameraDevice) = cont.resume(device) { device.close() }

        override fun onDisconnected(device: CameraDevice) {
            AppLogger.info("camera disconnected!")
            device.close()
            if (cont.isActive) cont.resume(null)
        }

        override fun onError(device: CameraDevice, error: Int) {
            AppLogger.warn("camera opening error!")
            val msg = when (error) {
                ERROR_CAMERA_DEVICE -> "Fatal (device)"
                ERROR_CAMERA_DISABLED -> "Device policy"
                ERROR_CAMERA_IN_USE -> "Camera in use"
                ERROR_CAMERA_SERVICE -> "Fatal (service)"
                ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
                else -> "Unknown"
            }
            // The device is closed before the caller is resumed, so a null result never leaves a
            // half-open device behind.
            device.close()
            AppLogger.error(
                IllegalStateException("Camera $cameraId error: ($error) $msg")
            )
            // The isActive check skips the resume if the coroutine was cancelled or already
            // resumed, which would otherwise throw.
            if(cont.isActive) cont.resume(null)
        }
    }
}
