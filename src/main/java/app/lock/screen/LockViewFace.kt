/*
 * A lock-screen view that unlocks when the front camera sees one face close enough to the stored
 * reference faces. On attach it creates a face detector and calls reset, which cancels jobs,
 * closes the camera and starts a fresh camera thread, and it then posts initAndScan. initAndScan
 * opens the camera on a background coroutine and suspends on a continuation until a frame matches,
 * five seconds pass, or an error arrives. Frames that get through are converted from YUV to RGB,
 * cropped to half size and face-detected, and the single face is scaled to 112x112 and scored by
 * faceNet. The result chooses onCorrect or onUnlockFailure, and reset then re-arms the scan
 * button, while three semaphores keep one init run and one frame in flight.
 */
package app.lock.screen

import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.util.AttributeSet
import android.util.Size
import android.view.LayoutInflater
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import androidx.core.content.ContextCompat
import com.airbnb.lottie.LottieAnimationView
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions
import java.util.Collections
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Semaphore
import app.system.ServiceLocator
import graphics.MatrixUtils
import camera.face.CameraHelper
import camera.face.FaceBitmapStore
import camera.face.FaceDetection as FaceImageUtils
import camera.face.LottieAnimationAwaiter
import camera.face.YuvToRgbConverter
import classifier.Comparer
import classifier.TfLiteImageClassifier
import logging.AppLogger
import face.LayoutRes
import face.LockViewIds
import face.RawRes

class LockViewFace(
    ctx: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : LockScreenView(ctx, attrs, defStyle) {

    /**
     * Init blocks and property initializers run in textual order, so the layout is inflated and
     * the permission checked before any camera field below is built.
     */
    init {
        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(
            LayoutRes.faceLayout,
            this,
            true
        )
        // Without camera permission the view cannot be constructed at all, because the throw
        // happens before the camera fields are initialized.
        if (ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            throw IllegalStateException("No camera permission!")
        }
    }

    private var scope = CoroutineScope(Dispatchers.Main)
    private var yuvConverter = YuvToRgbConverter(ctx)
    private val cameraManager = ServiceLocator.get<CameraManager>(Context.CAMERA_SERVICE)
    /**
     * The id is nullable here; the `!!` in sensorOrientation makes construction throw if it is
     * null.
     */
    private var frontCamId = CameraHelper.getFrontCameraId(cameraManager)
    private val faceDetectorOptions =
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_NONE)
            .build()
    // Made on each attach, as detach closes it.
    private lateinit var faceDetector: FaceDetector
    /**
     * The input size of 112 matches the 112x112 face bitmap built in processImageSuspend, and
     * references are loaded from the face bitmap directory once per view; the cast assumes create
     * returned a TfLiteImageClassifier.
     */
    private val faceNet: Comparer = TfLiteImageClassifier.create(
        ctx.assets,
        "mobile_face_net.tflite", "file:///android_asset/labelmap.txt",
        112,
        false
    ).apply { (this as TfLiteImageClassifier).loadReferences(FaceBitmapStore.getFaceBitmapDir(ctx)) }
    /**
     * Sum of sensor and display rotation, wrapped to 0..359; e.g. a sensor at 270 plus a display
     * at 90 gives 360 % 360 = 0.
     */
    private val sensorOrientation =
        (CameraHelper.getSensorOrientation(cameraManager, frontCamId!!) + CameraHelper.getDisplayRotation(
            ctx
        )) % 360
    /**
     * Lazy, but it is first read while rgbFrameBitmap is initialized, after cameraManager and
     * frontCamId already hold values.
     */
    private val previewSize by lazy { chooseOutputSize() }
    /**
     * The sides are swapped for quarter turns: a 640x480 preview at orientation 90 gives 480x640,
     * so cropSize becomes 240x320.
     */
    private val targetSize: Size
        get() = if (sensorOrientation == 90 || sensorOrientation == 270) {
            Size(previewSize.height, previewSize.width)
        } else {
            Size(previewSize.width, previewSize.height)
        }
    private val cropSize: Size
        get() = Size((targetSize.width / 2.0).toInt(), (targetSize.height / 2.0).toInt())
    /**
     * Sized to the preview so that the converter can fill it from reader images of the same size.
     */
    private var rgbFrameBitmap = Bitmap.createBitmap(previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888)
    private val croppedBitmap = Bitmap.createBitmap(cropSize.width, cropSize.height, Bitmap.Config.ARGB_8888)
    /**
     * Built once from the preview size, the crop size and sensorOrientation; every frame is drawn
     * through it into croppedBitmap.
     */
    private var cropMatrix = FaceImageUtils.createTransformMatrix(
        previewSize.width, previewSize.height,
        cropSize.width, cropSize.height,
        sensorOrientation, false
    )

    /**
     * initSemaphore allows one initAndScan run at a time, imageSemaphore one frame in processing,
     * and processSemaphore one frame drop at a time.
     */
    private val initSemaphore = Semaphore(1)
    private val imageSemaphore = Semaphore(1)
    private val processSemaphore = Semaphore(1)


    // Jobs are added on the camera thread too, so the list is synchronized.
    private val activeJobs: MutableList<Job> = Collections.synchronizedList(ArrayList())
    /**
     * Set in startScanning and compared in processImageSuspend for the five-second timeout.
     */
    private var scanStartTime: Long = 0

    private var captureSession: CameraCaptureSession? = null
    private var cameraDevice: CameraDevice? = null
    /**
     * cameraHandler and cameraThread are assigned only in reset, which onAttachedToWindow calls
     * before initAndScan is posted.
     */
    private lateinit var cameraHandler: Handler
    private lateinit var cameraThread: HandlerThread
    private lateinit var imageReader: ImageReader
    private lateinit var builder: CaptureRequest.Builder
    /**
     * Called by InitErrorHandler with any exception thrown while the camera is initialized, before
     * the scan resumes with failure.
     */
    var onInitErrorListener: ((context: CoroutineContext, exception: Throwable) -> Unit)? = null

    override val btnClose: ImageButton get() = findViewById(LockViewIds.btnClose)

    override val btnSettings: ImageButton get() = findViewById(LockViewIds.btnSettings)

    override val iconImageView: ImageView get() = findViewById(LockViewIds.iconImageView)

    /**
     * Cancels any running scan, closes the camera and leaves the scan button enabled for a manual
     * start.
     */
    fun restart(){
        reset()
    }

    /**
     * The awaiting coroutine is only launched, so onUnlockSuccess is called without waiting for
     * it.
     */
    private fun onCorrect() {
        with(findViewById<LottieAnimationView>(LockViewIds.animResult)) {
            visibility = VISIBLE
            setAnimation(RawRes.faceCorrect)
            repeatCount = 0
        }
        scope.launch { with(LottieAnimationAwaiter) { findViewById<LottieAnimationView>(LockViewIds.animResult).awaitAnimation() } }
        onUnlockSuccess()
    }

    /**
     * Unlike onCorrect, this starts the animation explicitly with playAnimation before the base
     * handling runs.
     */
    override fun onUnlockFailure() {
        with(findViewById<LottieAnimationView>(LockViewIds.animResult)) {
            visibility = VISIBLE
            setAnimation(RawRes.faceIncorrect)
            repeatCount = 0
            playAnimation()
        }
        super.onUnlockFailure()
    }

    /**
     * The detector is recreated because detach closes it; post delays the first scan until the
     * attach pass has finished and reset has set up the camera thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        faceDetector = FaceDetection.getClient(faceDetectorOptions)
        reset()
        post { activeJobs += scope.launch { initAndScan() } }
    }

    /**
     * reset cancels the jobs and closes the session before the detector's thread goes away.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        faceDetector.close()
        reset()
        // reset starts a new camera thread, which a detached view does not use.
        cameraThread.quitSafely()
    }

    /**
     * If 640x480 is supported it is used; otherwise w = max(min(640, 480), 320) = 480 and the
     * smallest-area size with both sides at least 480 is chosen, e.g. 720x480 over 1280x720,
     * falling back to the first size.
     */
    private fun chooseOutputSize(): Size {
        val map = cameraManager.getCameraCharacteristics(frontCamId!!)[CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP]!!
        // Supported output resolutions for a SurfaceTexture target
        val outputSizes = map.getOutputSizes(SurfaceTexture::class.java)
        val preferredSize = DEFAULT_PREVIEW_SIZE
        if (outputSizes.contains(preferredSize)) {
            return preferredSize
        } else {
            val w = max(min(preferredSize.width, preferredSize.height), 320)
            return outputSizes
                .filter { it.width >= w && it.height >= w }
                .minByOrNull { it.width * it.height } ?: outputSizes[0]
        }
    }

    /**
     * Returns at once if another run holds the permit, so repeated clicks or relaunches do not
     * open the camera twice.
     */
    private suspend fun initAndScan() {
        if (!initSemaphore.tryAcquire()) return
        findViewById<Button>(LockViewIds.btnScan).isEnabled = false
        // Resumed from onImageAvailable, processImageSuspend or InitErrorHandler; each of these
        // sites checks cont.isActive before resuming, and the init job is tracked in activeJobs so
        // that reset cancels it.
        val result = suspendCancellableCoroutine<Result<Any>> { cont ->
            activeJobs += CoroutineScope(Dispatchers.Default).launch(InitErrorHandler(this, cont)) {
                initializeCamera(cont)
            }
        }
        AppLogger.info("result=$result")
        // Both branches close the session before the result animation, so the camera stops
        // delivering frames first.
        if (result.isSuccess) {
            closeSession()
            onCorrect()
        } else {
            closeSession()
            onUnlockFailure()
        }

        // kotlinx Semaphore.release throws when there are more releases than acquires, so each
        // release is guarded by the permit count.
        if (initSemaphore.availablePermits < 1) initSemaphore.release()
        // Restarts the camera thread and reinstalls the scan button listener for the next attempt.
        reset()
    }

    /**
     * Runs on Dispatchers.Default; the device and session helpers are suspend calls that deliver
     * their callbacks on cameraHandler.
     */
    private suspend fun initializeCamera(cont: CancellableContinuation<Result<Any>>) {
        // Any device and reader from an earlier run are closed before the front camera is opened
        // again.
        cameraDevice?.close()
        if (::imageReader.isInitialized) imageReader.close()
        cameraDevice = CameraHelper.openCamera(cameraManager, frontCamId!!, cameraHandler)
        // YUV frames at preview size, so they fit rgbFrameBitmap; at most two images can be held
        // at once.
        imageReader = ImageReader.newInstance(
            previewSize.width, previewSize.height,
            ImageFormat.YUV_420_888, 2
        )
        AppLogger.debug("previewSize=$previewSize")
        imageReader.setOnImageAvailableListener({ onImageAvailable(it, cont) }, cameraHandler)
        val targets = listOf(imageReader.surface)
        captureSession = CameraHelper.createCaptureSession(cameraDevice!!, targets, cameraHandler)
        // Kept in a field because startScanning builds the repeating request from it.
        builder = cameraDevice!!.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            targets.forEach(::addTarget)
            set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
            set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH)
        }
        startScanning()
    }

    /**
     * Runs on the camera thread for each new image; with a frame already in processing, the newest
     * image is taken and closed so that the two-image queue does not fill and stall delivery.
     */
    private fun onImageAvailable(reader: ImageReader, cont: CancellableContinuation<Result<Any>>) {
        if (!imageSemaphore.tryAcquire()) {
            if (!processSemaphore.tryAcquire()) return

            // Still busy with the previous frame: drop this one so the reader keeps delivering
            try {
                reader.acquireLatestImage()?.close()
            } catch (e: IllegalStateException) {
                // An IllegalStateException from the reader ends the scan with failure.
                if (cont.isActive) cont.resume(Result.failure(Exception()), null)
            }

            if (processSemaphore.availablePermits < 1) {
                processSemaphore.release()
            }
            AppLogger.debug("imageProcessSemaphore failed to acquire")
            return
        }

        // Processing moves off the camera thread, and the permit is freed only after the frame is
        // fully handled.
        activeJobs += scope.launch(Dispatchers.Default) {
            processImageSuspend(reader, cont)
            if (imageSemaphore.availablePermits < 1) {
                imageSemaphore.release()
            }
        }
    }

    private suspend fun processImageSuspend(reader: ImageReader, cont: CancellableContinuation<Result<Any>>) {
        // Timeout check, e.g. a start at 10000 ms and a frame at 15001 ms gives 5001 > 5000 and
        // fails the scan.
        if ((System.currentTimeMillis() - scanStartTime).apply { AppLogger.debug("scanningDuration=$this") } > 5000L && cont.isActive) {
            cont.resume(Result.failure(Exception()), null)
            return
        }

        val image = try {
            // No new image means nothing to process; the caller still frees the permit.
            reader.acquireLatestImage() ?: return
        } catch (e: IllegalStateException) {
            if (cont.isActive) cont.resume(Result.failure(Exception()), null)
            return
        }

        // use closes the image, which returns its buffer to the reader.
        image.use {
            yuvConverter.convertToBitmap(it, rgbFrameBitmap)
        }
        AppLogger.debug("yuv-to-rgb conversion completes.")

        Canvas(croppedBitmap).drawBitmap(rgbFrameBitmap, cropMatrix, null)

        // Only frames with exactly one face are scored; zero or several faces drop the frame and
        // the scan goes on.
        FaceImageUtils.detectFaces(faceDetector, croppedBitmap).also {
            if (it.size != 1) {
                AppLogger.debug("faces=${it.size}")
                return
            }
        }[0].boundingBox.let { face ->
            Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888)
                .let { faceBitmap ->
                    val faceCanvas = Canvas(faceBitmap)
                    // Moves the face box to the origin and stretches it to 112x112; e.g. a 60x80
                    // box scales by about 1.87 horizontally and 1.4 vertically.
                    val faceMatrix =
                        MatrixUtils
                            .translation(-face.left.toFloat(), -face.top.toFloat())
                            .apply { postScale(112f / face.width(), 112f / face.height()) }
                    faceCanvas.drawBitmap(croppedBitmap, faceMatrix, null)
                    val scores = faceNet.distance(faceBitmap)

                    // Empty pass on the main thread, awaited before the score is reported
                    scope.launch(Dispatchers.Main) {
                    }.join()

                    // A distance below 0.65 unlocks; a higher score leaves the scan running until
                    // a later match or the timeout.
                    if (scores < 0.65f && cont.isActive) cont.resume(Result.success(0), null)
                }
        }
    }

    /**
     * The timer starts only after the scanning animation has been started on the main thread, so
     * the five seconds count from the first frame request.
     */
    private suspend fun startScanning() {
        scope.launch(Dispatchers.Main) {
            findViewById<LottieAnimationView>(LockViewIds.animScanning).playAnimation()
        }.join()
        scanStartTime = System.currentTimeMillis()
        captureSession!!.setRepeatingRequest(
            builder.build(),
            object : CameraCaptureSession.CaptureCallback() {
                override fun onCaptureFailed(
                    ss: CameraCaptureSession,
                    request: CaptureRequest,
                    failure: CaptureFailure
                ) {
                    super.onCaptureFailed(ss, request, failure)
                    AppLogger.debug("failure=$failure")
                    // initAndScan proceeds only if initSemaphore has a free permit at that moment.
                    activeJobs += scope.launch { initAndScan() }
                }
            },
            cameraHandler
        )
    }

    /**
     * Called before each result is shown and inside reset, where exceptions are swallowed.
     */
    private fun closeSession() {
        AppLogger.debug("scanning session ends.")
        findViewById<LottieAnimationView>(LockViewIds.animScanning).cancelAnimation()
        captureSession?.close()
        cameraDevice?.close()
    }

    /**
     * The list is also locked explicitly, because iterating a synchronizedList requires holding
     * its lock.
     */
    @Synchronized
    private fun reset() {
        synchronized(activeJobs) {
            activeJobs.forEach { job -> job.cancel() }
            activeJobs.clear()
        }
        // Any exception from closing an already closed or never opened session is ignored.
        runCatching {
            closeSession()
        }

        with(findViewById<Button>(LockViewIds.btnScan)) {
            isEnabled = true
        }
        with(findViewById<LottieAnimationView>(LockViewIds.animScanning)) {
            progress = 0f
        }
        if (initSemaphore.availablePermits < 1) {
            initSemaphore.release()
        }
        if (imageSemaphore.availablePermits < 1) {
            imageSemaphore.release()
        }
        AppLogger.info("all semaphores are closed!")
        cameraDevice?.close()
        // On the first reset cameraThread is not yet initialized, and runCatching absorbs that
        // access error.
        runCatching {
            cameraThread.quitSafely()
        }
        // A new thread and handler are created every time, so the next initializeCamera always has
        // a live looper.
        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread.looper)
        findViewById<Button>(LockViewIds.btnScan).setOnClickListener {
            findViewById<Button>(LockViewIds.btnScan).isEnabled = false
            findViewById<LottieAnimationView>(LockViewIds.animResult).visibility = INVISIBLE
            activeJobs += scope.launch { initAndScan() }
        }
    }

    companion object {
        /**
         * Preferred preview size, used whenever the front camera supports it.
         */
        private val DEFAULT_PREVIEW_SIZE = Size(640, 480)
    }

    /**
     * Exception handler for the init coroutine, so that a failure while opening the camera or
     * session resumes initAndScan instead of leaving it suspended.
     */
    private class InitErrorHandler(
        private val lockViewFace: LockViewFace,
        private val cont: CancellableContinuation<Result<Any>>
    ) :
        AbstractCoroutineContextElement(CoroutineExceptionHandler), CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            lockViewFace.onInitErrorListener?.invoke(context, exception)
            if (cont.isActive) cont.resume(Result.failure(exception))
        }
    }
}
