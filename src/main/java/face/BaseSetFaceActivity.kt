/*
 * Sets up the front camera for face enrollment and stores one face image once the user confirms
 * it. Camera2 streams preview frames to a surface view. When the button is pressed, one still YUV
 * frame is captured through an ImageReader, converted to a bitmap, mirrored and redrawn into the
 * detection orientation, then passed to ML Kit face detection. With exactly one face, the face box
 * is cropped for a preview dialog and also scaled to 112x112; on confirmation the scaled copy
 * replaces every file in the face bitmap directory. Call order matters: onCreate sets selfRef and
 * the converter before setup, setup assigns frontCamId and sensorOrientation before previewSize is
 * first read, and the viewfinder's surface callback starts initializeCamera, which must finish
 * before takePhoto uses imageReader and captureSession.
 */
package face

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.Image
import android.media.ImageReader
import android.os.Build
import android.os.Build.VERSION.SDK_INT
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Size
import android.view.SurfaceHolder
import android.view.View
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.core.graphics.applyCanvas
import androidx.lifecycle.lifecycleScope
import sparrow.peter.applockapplicationlocker.App
import logging.AppLogger
import app.system.ServiceLocator
import app.ui.actionbar.setTitleRes
import app.ui.actionbar.setTitleText
import camera.face.CameraHelper
import camera.face.FaceBitmapStore
import camera.face.FaceDetection
import camera.face.YuvToRgbConverter
import dialogs.DialogButton
import dialogs.showDialogAndAwait
import graphics.MatrixUtils
import com.android.library.lockscreens.views.AutoFitSurfaceView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.face.FaceDetectorOptions
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetection as MlkitFaceDetection
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.File
import java.lang.ref.WeakReference
import java.util.concurrent.ArrayBlockingQueue
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

abstract class BaseSetFaceActivity : AppCompatActivity() {
    /**
     * Construction throws IllegalArgumentException from require when the device lacks a front
     * camera. This context is used only to read the display rotation in setup.
     */
    private val appContext: Context = App.getInstance().also {
        require(App.getInstance().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
    }

    private val cameraManager: CameraManager = ServiceLocator.get(Context.CAMERA_SERVICE)
    /**
     * Camera callbacks run on this thread and image-available callbacks on the second one. Both
     * threads start at construction and are quit in onDestroy.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    private val cameraHandler = Handler(cameraThread.looper)
    private val imageReaderThread = HandlerThread("imageReaderThread").apply { start() }
    private val imageReaderHandler = Handler(imageReaderThread.looper)

    private lateinit var frontCamId: String
    private var cameraDevice: CameraDevice? = null
    private lateinit var captureSession: CameraCaptureSession

    /**
     * Holds the sensor orientation plus the display rotation, modulo 360, and is assigned in
     * setup. The !! reads further down assume that setup found a camera.
     */
    private var sensorOrientation: Int? = null
    private lateinit var selfRef: WeakReference<Activity>
    /**
     * This class reads only the bitmap's width and height, as the source size for the detection
     * transform.
     */
    private lateinit var rgbFrameBitmap: Bitmap
    private lateinit var yuv2RgbConverter: YuvToRgbConverter
    private var detectJob: Job? = null
    private lateinit var imageReader: ImageReader
    /**
     * The code below reads only each face's bounding box, so landmarks and classification are
     * turned off.
     */
    private val faceDetector: FaceDetector = MlkitFaceDetection.getClient(FaceDetectorOptions.Builder()
        .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
        .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
        .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
        .build())
    /**
     * This is lazy because it needs frontCamId, a lateinit set in setup; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private val previewSize: Size by lazy {
        chooseCameraPreviewSize()
    }

    private fun showNoFaceDialog() = AlertDialog.Builder(this)
        .apply { setTitleText("No face detected!") }
        .create()
        .show()

    private fun showTooManyFacesDialog() = AlertDialog.Builder(this)
        .apply { setTitleText("Too many faces detected!") }
        .create()
        .show()

    /**
     * Swaps the sides for sideways orientations, so a 640x480 preview at 90 or 270 gives a 480x640
     * target. An orientation of 0 or 180 keeps the size as it is.
     */
    private fun getTargetSize() = when (sensorOrientation!!) {
        90, 270 ->
            Size(previewSize.height, previewSize.width)

        else ->
            Size(previewSize.width, previewSize.height)
    }

    /**
     * Runs in lifecycleScope. Any failure is reported through onCoroutineError and shows a
     * non-cancelable camera error dialog whose OK button finishes the activity. Callers ignore the
     * returned Job.
     */
    private fun initializeCamera(): Job = lifecycleScope.launch(
        CoroutineExceptionHandler { coroutineContext, throwable ->
            onCoroutineError(coroutineContext, throwable)
            selfRef.get()?.also {
                AlertDialog.Builder(it).
                apply { setTitleText(getString(StringRes.cameraError)) }.
                setCancelable(false).
                setPositiveButton(android.R.string.ok) { _, _ -> finish() }.
                create().
                show()
            }
        }
    ) {
        // Any device and reader from an earlier run are closed before the camera is opened again.
        cameraDevice?.close()
        // The lateinit check covers the first run, when no reader exists yet.
        if (::imageReader.isInitialized) imageReader.close()
        // Open the selected camera
        cameraDevice = CameraHelper.openCamera(cameraManager, frontCamId, cameraHandler)

        // Initialize an image reader which will be used to capture still photos
        imageReader = ImageReader.newInstance(
            previewSize.width, previewSize.height, ImageFormat.YUV_420_888, IMAGE_BUFFER_SIZE
        )

        // Creates list of Surfaces where the camera will output frames
        val targets = listOf(
            findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).holder.surface, imageReader.surface
        )

        // Start a capture session using our open camera and list of Surfaces where frames will go
        captureSession = CameraHelper.createCaptureSession(cameraDevice!!, targets, cameraHandler)

        // This will keep sending the capture request as frequently as possible until the
        // session is torn down or session.stopRepeating() is called
        val captureRequest = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            // The repeating preview request targets only the viewfinder, so the reader receives
            // frames only from the still capture in takePhoto. The reader surface is still passed
            // to the session because every request target must be one of the session's configured
            // outputs.
            addTarget(findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).holder.surface)
        }
        captureSession.setRepeatingRequest(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureFailed(
                session: CameraCaptureSession,
                request: CaptureRequest,
                failure: CaptureFailure
            ) {
                super.onCaptureFailed(session, request, failure)
                AppLogger.warn("failure=$failure")
                // A failed preview frame reruns the whole initialization, which closes the camera
                // and reader, then opens the camera and creates a new session again.
                initializeCamera()
            }
        }, cameraHandler)
    }

    /**
     * Capture a still picture. This function suspends until the photo is complete.
     */
    private suspend fun takePhoto(): Bitmap = suspendCoroutine { cont ->
        // Flush any images left in the image reader
        @Suppress("ControlFlowWithEmptyBody")
        while (imageReader.acquireNextImage() != null) {
        }

        // Start a new image queue
        val imageQueue = ArrayBlockingQueue<Image>(IMAGE_BUFFER_SIZE)
        // The queue capacity equals the reader's maxImages, IMAGE_BUFFER_SIZE. Each frame the
        // reader delivers is acquired and queued on the image reader thread.
        imageReader.setOnImageAvailableListener({ reader ->
            val image = reader.acquireNextImage()
            AppLogger.debug("Image available in queue: ${image.timestamp}")
            imageQueue.add(image)
        }, imageReaderHandler)

        // The still request targets only the reader surface, so the viewfinder gets no copy of
        // this frame.
        val captureRequest = captureSession.device.createCaptureRequest(
            CameraDevice.TEMPLATE_STILL_CAPTURE
        ).apply { addTarget(imageReader.surface) }

        captureSession.capture(captureRequest.build(), object : CameraCaptureSession.CaptureCallback() {
            override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest,
                                            result: TotalCaptureResult
            ) {
                super.onCaptureCompleted(session, request, result)
                // This sensor timestamp is what the dequeued image is matched against below.
                val resultTimestamp = result.get(CaptureResult.SENSOR_TIMESTAMP)
                AppLogger.debug("Capture result received: $resultTimestamp")

                val tooLongTakenEx = NoSuchElementException("Image dequeuing took too long")
                // If no matching image is dequeued within IMAGE_CAPTURE_TIMEOUT_MILLIS (5000 ms),
                // this fails the suspended takePhoto with a NoSuchElementException, for which
                // registerFace shows the noMatchingImage dialog. The callback is removed once an
                // image is matched.
                val runnable = Runnable { cont.resumeWithException(tooLongTakenEx) }
                imageReaderHandler.postDelayed(runnable, IMAGE_CAPTURE_TIMEOUT_MILLIS)
                // Launched with the suspended caller's context, so the polling loop uses the
                // caller's dispatcher and runs as a child of the caller's job.
                lifecycleScope.launch(cont.context) {
                    // The result usually arrives before the reader has queued the image, so this
                    // waits for the image first.
                    while (imageQueue.isEmpty()) delay(IMAGE_POLL_MILLIS)
                    // Pick the queued image that belongs to this capture result
                    val image = imageQueue.first {
                        // On API 29 and later, for formats other than DEPTH_JPEG, an image matches
                        // only when its timestamp equals the result's. In every other case the
                        // first queued image is taken.
                        if (SDK_INT >= Build.VERSION_CODES.Q && it.format != ImageFormat.DEPTH_JPEG) {
                            it.timestamp == resultTimestamp
                        } else {
                            true
                        }
                    }
                    AppLogger.debug("Matching image dequeued: ${image.timestamp}")
                    // Once an image is matched, the timeout is cancelled and the listener is
                    // removed so no more frames are queued.
                    imageReaderHandler.removeCallbacks(runnable)
                    imageReader.setOnImageAvailableListener(null, null)
                    // The YUV frame is converted into a new bitmap of preview size.
                    val bitmap = Bitmap.
                    createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888).
                    also { yuv2RgbConverter.convertToBitmap(image, it) }
                    // first() does not remove the image from the queue, so this loop also closes
                    // the converted image, which returns all of its buffers to the reader.
                    while (imageQueue.size > 0) {
                        imageQueue.take().close()
                    }
                    cont.resume(bitmap)
                }
            }
        }, cameraHandler)
    }

    private suspend fun getFaceBitmaps(): Pair<Bitmap, Bitmap>? {
        var mirrorCameraOutput: Bitmap
        // Capture a still picture
        takePhoto().let { bitmapBuffer ->
            val matrix = Matrix()
            // Mirror the front camera output
            if (cameraDevice!!.id == frontCamId) {
                // With an orientation of 90 or 270 the buffer is stored sideways, so a left-right
                // mirror on screen becomes a vertical flip in buffer coordinates. Both flips pivot
                // on the preview center, which is (320, 240) for 640x480.
                if (sensorOrientation!! % 180 == 90) {
                    matrix.postScale(1f, -1f, previewSize.width / 2f, previewSize.height / 2f)
                } else {
                    matrix.postScale(-1f, 1f, previewSize.width / 2f, previewSize.height / 2f)
                }
            }
            // Applies the mirror matrix with filtering, and the result keeps the captured buffer's
            // dimensions.
            mirrorCameraOutput = Bitmap.createBitmap(
                bitmapBuffer, 0, 0, bitmapBuffer.width, bitmapBuffer.height, matrix, true
            )
        }

        // Get a snapshot of the frame used for face detection
        val requestedTargetSize: Size = getTargetSize()
        // Maps a frame of preview size into the target size for the current sensorOrientation.
        val croppingTransform: Matrix = FaceDetection.createTransformMatrix(
            rgbFrameBitmap.width, rgbFrameBitmap.height,
            requestedTargetSize.width, requestedTargetSize.height,
            sensorOrientation!!, false
        )
        val targetForFaceDetection = Bitmap.createBitmap(
            requestedTargetSize.width, requestedTargetSize.height, Bitmap.Config.ARGB_8888
        )
        // Redraws the mirrored capture through the transform, giving an upright frame for the
        // detector.
        targetForFaceDetection.applyCanvas { drawBitmap(mirrorCameraOutput, croppingTransform, null) }

        val faces = FaceDetection.detectFaces(faceDetector, targetForFaceDetection)
        // Only a single face yields bitmaps. Zero faces or two or more show a dialog and return
        // null, and runOnUiThread is needed because this runs on the IO dispatcher.
        return when (faces.size) {
            0 -> {
                runOnUiThread(::showNoFaceDialog)
                null
            }

            1 -> {
                val face = faces.first()
                val faceBounds = face.boundingBox
                // Moves the box's top-left corner to the origin and then scales each side to
                // BITMAP_RESIZE_SIDE on its own axis. For a 224x280 box at (100, 50), the shift is
                // (-100, -50) and the scales are 0.5 and 0.4, so the aspect ratio is not kept.
                val faceCorrectionTransform = MatrixUtils.translation(-faceBounds.left.toFloat(),
                    -faceBounds.top.toFloat())
                faceCorrectionTransform.postScale(
                    BITMAP_RESIZE_SIDE.toFloat() / faceBounds.width(),
                    BITMAP_RESIZE_SIDE.toFloat() / faceBounds.height()
                )

                // An unscaled crop at the box's own size, drawn with the translation only. Box
                // pixels outside the frame stay transparent.
                val faceBitmap = Bitmap.createBitmap(faceBounds.width(), faceBounds.height(), Bitmap.Config.ARGB_8888).
                apply {
                    val trans = MatrixUtils.translation(-faceBounds.left.toFloat(),
                        -faceBounds.top.toFloat())
                    applyCanvas { drawBitmap(targetForFaceDetection, trans, null) }
                }
                val resizedFaceBitmap = Bitmap.
                createBitmap(BITMAP_RESIZE_SIDE, BITMAP_RESIZE_SIDE, Bitmap.Config.ARGB_8888).
                apply { applyCanvas { drawBitmap(targetForFaceDetection, faceCorrectionTransform, null) } }
                // The first bitmap is shown in the confirmation dialog and the second is the one
                // saved.
                faceBitmap to resizedFaceBitmap
            }

            else -> {
                runOnUiThread(::showTooManyFacesDialog)
                null
            }
        }
    }

    private suspend fun registerFace() {
        // A non-cancelable spinner covers the capture and detection work and is cancelled on every
        // path below.
        val loadDialog = AlertDialog.Builder(this).
        setView(ProgressBar(this, null, android.R.attr.progressBarStyleLarge)).
        setCancelable(false).
        create()
        loadDialog.show()
        val faces = try {
            // A null result becomes a pair of nulls, so the code further down only cancels the
            // spinner. The no-face or too-many-faces dialog has already been shown in that case.
            withContext(Dispatchers.IO) { getFaceBitmaps() ?: (null to null) }
        } catch (ex: NoSuchElementException) {
            // A NoSuchElementException here comes from the capture timeout in takePhoto.
            onRegistrationError(ex)
            loadDialog.cancel()
            AlertDialog.Builder(this).
            apply { setTitleRes(StringRes.noMatchingImage) }.
            create().
            show()
            return
        } catch (ex: IllegalStateException) {
            // An IllegalStateException thrown while capturing or processing is reported to the
            // subclass and shown as a registration failure.
            onRegistrationError(ex)
            loadDialog.cancel()
            selfRef.get()?.also {
                AlertDialog.Builder(it).
                apply { setTitleRes(StringRes.faceRegistrationFailed) }.
                create().
                show()
            }
            return
        }

        val (faceBmp, resizedFaceBmp) = faces
        loadDialog.cancel()
        if (faceBmp != null && resizedFaceBmp != null) {
            val dialog = AlertDialog.Builder(this).
            apply { setTitleRes(StringRes.confirmFace) }.
            setView(LayoutRes.dialogFacePreview).
            create()
            dialog.setOnShowListener {
                dialog.findViewById<AppCompatImageView>(LockViewIds.facePreview)!!.setImageBitmap(faceBmp)
            }
            // Resolves true for the positive button and false for the negative button or a cancel,
            // so only an explicit confirmation stores the face.
            if (dialog.showDialogAndAwait(
                    DialogButton.positive(true), DialogButton.negative(false),
                    cancelValue = false
                )
            ) {
                // Deletes every file already in the face directory first, so only the newly saved
                // scaled bitmap remains.
                FaceBitmapStore.getFaceBitmapDir(this@BaseSetFaceActivity).
                listFiles()!!.
                forEach(File::delete)
                FaceBitmapStore.saveFaceBitmap(this, resizedFaceBmp)
                finishWithResult()
            }
        }
    }

    /**
     * Uses 640x480 when the camera supports it. Otherwise both sides must be at least max(min(640,
     * 480), 320) = 480, and the smallest area among those wins: from 1280x720, 720x480 and
     * 1920x1080 it picks 720x480. If no size qualifies, it falls back to the first listed size.
     */
    private fun chooseCameraPreviewSize(): Size =
        cameraManager.getCameraCharacteristics(frontCamId).
        get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!.
        getOutputSizes(SurfaceTexture::class.java).
        let { sizes ->
            if (sizes.contains(DEFAULT_PREVIEW_SIZE))
                DEFAULT_PREVIEW_SIZE
            else {
                val minSize = Math.max(
                    Math.min(DEFAULT_PREVIEW_SIZE.width, DEFAULT_PREVIEW_SIZE.height), MIN_PREVIEW_SIZE
                )
                sizes.filter { it.width >= minSize && it.height >= minSize }.
                minByOrNull { it.width * it.height } ?: sizes[0]
            }
        }

    /**
     * statusBarColor exists only from API 21. The decor view background is set black at every API
     * level.
     */
    private fun setStatusBarBlack() {
        val color = ContextCompat.getColor(this, android.R.color.black)
        if (SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = color
        }
        window.decorView.setBackgroundColor(color)
    }

    private fun setup() {
        setContentView(LayoutRes.activitySetFace)

        // Returns before frontCamId is assigned when there is no front camera, so previewSize, the
        // camera and the surface callback are never touched on that path.
        val cameraId = CameraHelper.getFrontCameraId(cameraManager)
        if (cameraId == null) {
            onCameraUnavailable()
            selfRef.get()?.also {
                AlertDialog.Builder(it).
                apply { setTitleText(getString(StringRes.cameraUnavailable)) }.
                setCancelable(false).
                setPositiveButton(android.R.string.ok) { _, _ -> finish() }.
                create().
                show()
            }
            return
        }
        frontCamId = cameraId
        // Adds the display rotation to the sensor orientation, so a sensor at 270 with a rotation
        // of 90 gives 0.
        sensorOrientation = (CameraHelper.getSensorOrientation(cameraManager, cameraId) +
                CameraHelper.getDisplayRotation(appContext)) % 360
        rgbFrameBitmap = Bitmap.
        createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)

        // Wait for the views to be properly laid out
        findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceDestroyed(holder: SurfaceHolder) = Unit

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) = Unit

            // The viewfinder's aspect ratio follows the current configuration. Landscape uses
            // width:height and portrait swaps them, because camera sizes are reported in
            // landscape.
            override fun surfaceCreated(holder: SurfaceHolder) {
                previewSize.also {
                    AppLogger.info("previewSize=$it, orientation=${resources.configuration.orientation}")
                }
                // Selects appropriate preview size and configures view finder
                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).setAspectRatio(previewSize.width, previewSize.height)
                } else {
                    findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).setAspectRatio(previewSize.height, previewSize.width)
                }

                // To ensure that size is set, initialize camera in the view's thread
                findViewById<AutoFitSurfaceView>(LockViewIds.viewFinder).post { initializeCamera() }
            }
        })
        // Every press starts a new registration attempt through onFabClicked.
        findViewById<FloatingActionButton>(LockViewIds.captureButton).setOnClickListener(::onFabClicked)
    }

    private fun onFabClicked(view: View?) {
        // Each click launches a new job. detectJob keeps only the latest one, and that is the job
        // onPause cancels.
        detectJob = lifecycleScope.launch { registerFace() }
    }

    /**
     * By default reports RESULT_OK and finishes. Subclasses may override this to return something
     * else.
     */
    protected open fun finishWithResult() {
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // This is set before setup, because setup's camera-unavailable dialog reads selfRef.
        selfRef = WeakReference(this)
        setStatusBarBlack()
        // The converter must exist before takePhoto converts a capture.
        yuv2RgbConverter = YuvToRgbConverter(this)
        setup()
    }

    /**
     * Releases the detector and the reader, then stops both handler threads after their pending
     * messages run.
     */
    override fun onDestroy() {
        super.onDestroy()
        faceDetector.close()
        if (::imageReader.isInitialized) imageReader.close()
        cameraThread.quitSafely()
        imageReaderThread.quitSafely()
    }

    override fun onPause() {
        super.onPause()
        // Closes the device without reopening it here. The camera is reopened only by
        // initializeCamera, which the viewfinder's surfaceCreated callback schedules.
        cameraDevice?.close()
        detectJob?.cancel()
    }

    /**
     * Called with the NoSuchElementException or IllegalStateException caught in registerFace,
     * before its dialog is shown.
     */
    abstract fun onRegistrationError(throwable: Throwable)

    /**
     * Called from setup when no front camera id is found, before the unavailable dialog is shown.
     */
    abstract fun onCameraUnavailable()

    /**
     * Receives any failure from the initializeCamera coroutine, before the camera error dialog is
     * shown.
     */
    abstract fun onCoroutineError(coroutineContext: CoroutineContext, throwable: Throwable)

    companion object {
        private val DEFAULT_PREVIEW_SIZE = Size(640, 480)
        // This sets both the reader's maxImages and the capacity of takePhoto's queue.
        private const val IMAGE_BUFFER_SIZE = 3
        // How long takePhoto waits for a matching image before failing with
        // NoSuchElementException.
        private const val IMAGE_CAPTURE_TIMEOUT_MILLIS = 5000L
        private const val IMAGE_POLL_MILLIS = 10L
        private const val MIN_PREVIEW_SIZE = 320
        // Side length of the square face bitmap that is stored.
        private const val BITMAP_RESIZE_SIDE = 112
    }
}
