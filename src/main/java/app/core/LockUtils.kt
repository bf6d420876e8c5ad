/*
 * Shows a lock overlay over the given package's icon. The face-based LockOverlayView is used only
 * when a front camera exists and can actually be opened. Otherwise it falls back to the pattern
 * overlay, which needs LockService.patternSha1 to be set.
 */
package app.core

import android.content.Context
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import app.lock.ui.LockOverlayView
import app.lock.ui.PatternLockOverlayView
import logging.AppLogger
import app.system.ServiceLocator
import app.util.AppInfoUtil
import app.util.NotificationHelper
import camera.face.CameraHelper
import com.google.firebase.crashlytics.FirebaseCrashlytics
import sparrow.peter.applockapplicationlocker.services.LockService

object LockUtils {

	suspend fun openLockViewFace(context: Context, packageName: String) {
		val cm = ServiceLocator.get<CameraManager>(Context.CAMERA_SERVICE)
		// A null id means there is no front camera, so the pattern lock is used.
		val id = CameraHelper.getFrontCameraId(cm)
		if (id == null) {
			// This throws if LockService.patternSha1 is null.
			PatternLockOverlayView(LockService.patternSha1!!,
					context.applicationContext).apply {
				setIcon(AppInfoUtil.getAppIcon(packageName))
			}.show()
		} else {
			// Any failure to open the camera is recorded to Crashlytics and treated the same as a
			// camera that could not be obtained.
			val camera: CameraDevice? = try {
				CameraHelper.openCamera(cm, id)
			} catch (e: Exception) {
				FirebaseCrashlytics.getInstance().recordException(e)
				null
			}
			if (camera == null) {
				AppLogger.debug("can't open camera!")
				// The user is warned before being shown the pattern fallback.
				NotificationHelper.showCameraWarning(context)
				PatternLockOverlayView(LockService.patternSha1!!,
						context.applicationContext).apply {
					setIcon(AppInfoUtil.getAppIcon(packageName))
				}.show()
			} else {
				// The camera is opened only as a probe and is released before the face overlay is
				// shown.
				camera.close()
				LockOverlayView(context).apply {
					setIcon(AppInfoUtil.getAppIcon(packageName))
				}.show()
			}
		}
	}
}
