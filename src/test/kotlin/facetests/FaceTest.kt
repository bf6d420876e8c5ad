/*
 * Tests the face lock under Robolectric with native graphics. It covers camera availability on
 * registration, the unlock screen's permission check, its scan timeout and camera shutdown, face
 * matching through ML Kit detection and the TFLite model, and YUV frame packing. Cameras are faked
 * with shadow characteristics, faces are drawn as ovals with eyes and a mouth, and private
 * LockViewFace state is read by reflection to tell when the camera is ready.
 */
package facetests

import android.Manifest
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Paint
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.Image
import android.media.ImageReader
import android.os.HandlerThread
import android.util.Size
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.lock.screen.LockViewFace
import camera.face.FaceBitmapStore
import camera.face.FaceDetection
import camera.face.YuvFrame
import classifier.TfLiteImageClassifier
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetectorOptions
import face.LockViewIds
import graphics.MatrixUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.StreamConfigurationMapBuilder
import sparrow.peter.applockapplicationlocker.lock.ActivityRegisterFace
import sparrow.peter.applockapplicationlocker.lock.ActivityUnlockFace
import testing.settle
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import android.content.pm.PackageManager.FEATURE_CAMERA_FRONT as FRONT_FEATURE
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_BACK as BACK
import android.hardware.camera2.CameraCharacteristics.LENS_FACING_FRONT as FRONT
import com.google.mlkit.vision.face.FaceDetection as MlKit

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FaceTest {
    private val app = RuntimeEnvironment.getApplication()

    /**
     * Registers a fake camera with the given lens facing, a sensor orientation of 270 and a single
     * 640 x 480 output size, which is enough for the screens to select and open it.
     */
    private fun addCamera(id: String, facing: Int) {
        val cc = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(cc).set(CameraCharacteristics.LENS_FACING, facing)
        shadowOf(cc).set(CameraCharacteristics.SENSOR_ORIENTATION, 270)
        shadowOf(cc).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(640, 480)).build())
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera(id, cc)
    }

    @Test
    fun registrationWithoutFrontCameraSaysSoAndFinishes() {
        // The package manager claims a front camera but only a back one is registered, so the
        // screen finds the feature yet no matching camera, and shows its dialog.
        shadowOf(app.packageManager).setSystemFeature(FRONT_FEATURE, true)
        addCamera("0", BACK)
        val activity = Robolectric.buildActivity(ActivityRegisterFace::class.java).setup().get()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("No front camera found", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    /** LockViewFace's own clock (System.currentTimeMillis) follows Robolectric's once instrumented. */
    @Test
    @Config(instrumentedPackages = ["app.lock.screen"])
    fun unlockNeedsCameraPermissionAndFailsAfterFiveSeconds() {
        addCamera("1", FRONT)
        // Without CAMERA granted, setup fails with the activity's own exception message rather
        // than showing a dialog.
        val denied = runCatching { Robolectric.buildActivity(ActivityUnlockFace::class.java).setup() }
        assertEquals("No camera permission!", denied.exceptionOrNull()?.message)

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(ActivityUnlockFace::class.java).setup()
        val view = controller.get().lockView
        // Reads a private field of the lock view by name, for state the screen does not expose.
        val field = { name: String -> LockViewFace::class.java.getDeclaredField(name).apply { isAccessible = true }.get(view) }
        // The camera opens on background threads; the scan runs once its clock is set.
        repeat(40) { if (field("scanStartTime") == 0L) settle() }
        val scan = view.findViewById<Button>(LockViewIds.btnScan)
        val result = view.findViewById<View>(LockViewIds.animResult)
        // A disabled scan button means a scan is in progress; the button is enabled again only
        // once a result is shown.
        assertFalse(scan.isEnabled)

        // The camera shadow sends no frames: after 5 s, one is posted to the scan's reader.
        ShadowLooper.idleMainLooper(5001, TimeUnit.MILLISECONDS)
        (field("imageReader") as ImageReader).surface.run { unlockCanvasAndPost(lockCanvas(null)) }
        // Results arrive from background threads, so the main thread is settled up to 20 times
        // until the button comes back.
        repeat(20) { if (!scan.isEnabled) settle() }
        assertEquals(View.VISIBLE, result.visibility)
        assertTrue(scan.isEnabled)
        assertFalse(controller.get().isFinishing)

        // Tapping scan starts a new attempt, which at once disables the button and hides the
        // previous result.
        scan.performClick()
        assertFalse(scan.isEnabled)
        assertEquals(View.INVISIBLE, result.visibility)
        controller.pause().stop().destroy()
        // Closed, the screen leaves no camera thread running.
        (field("cameraThread") as HandlerThread).run { join(1000); assertFalse(isAlive) }
    }

    /** A 240 x 320 frame, white, with a face (oval, eyes, mouth) of [skin] at [x], [y], [scale]. */
    private fun frame(x: Float, y: Float, scale: Float, skin: Int) =
        Bitmap.createBitmap(240, 320, Bitmap.Config.ARGB_8888).apply {
            val canvas = Canvas(this)
            canvas.drawColor(Color.WHITE)
            // The face parts are drawn in the oval's 120 x 150 space and move with the translate
            // and scale. For example, x 70, y 100 and scale 1.2 span 70..214 by 100..280, still
            // inside the frame.
            canvas.translate(x, y)
            canvas.scale(scale, scale)
            val paint = Paint().apply { color = skin }
            canvas.drawOval(0f, 0f, 120f, 150f, paint)
            paint.color = Color.BLACK
            canvas.drawCircle(35f, 55f, 10f, paint)
            canvas.drawCircle(85f, 55f, 10f, paint)
            canvas.drawRect(35f, 110f, 85f, 120f, paint)
        }

    /** The one face of [frame], cut out and stretched to 112 x 112 as registration and unlock do. */
    private fun face(frame: Bitmap) = runBlocking {
        // single() fails the test when the detector finds no face or more than one.
        val box = FaceDetection.detectFaces(MlKit.getClient(FaceDetectorOptions.Builder().build()), frame).single().boundingBox
        // Moves the box's corner to the origin, then scales each axis on its own. A 100 x 140 box
        // becomes 112 x 112 with factors 1.12 and 0.8, so the aspect ratio is not kept.
        val matrix = MatrixUtils.translation(-box.left.toFloat(), -box.top.toFloat())
            .apply { postScale(112f / box.width(), 112f / box.height()) }
        Bitmap.createBitmap(112, 112, Bitmap.Config.ARGB_8888).apply { Canvas(this).drawBitmap(frame, matrix, null) }
    }

    @Test
    fun registeredFaceMatchesTheSameFaceAndNoOther() {
        val skin = Color.rgb(230, 190, 160)
        assertTrue(FaceBitmapStore.saveFaceBitmap(app, face(frame(40f, 60f, 1f, skin))))
        val faceNet = TfLiteImageClassifier.create(app.assets, "mobile_face_net.tflite",
            "file:///android_asset/labelmap.txt", 112, false) as TfLiteImageClassifier
        faceNet.loadReferences(FaceBitmapStore.getFaceBitmapDir(app))
        // The same skin drawn at another place and size must still match, while a darker skin
        // drawn at the registered spot must not; 0.65 is the distance that separates the two.
        val same = faceNet.distance(face(frame(70f, 100f, 1.2f, skin)))
        val other = faceNet.distance(face(frame(40f, 60f, 1f, Color.rgb(110, 70, 50))))
        assertTrue(same < 0.65f)
        assertTrue(other > 0.65f)

        // A frame that the detector fails on (here a closed one) counts as one without a face.
        val closed = MlKit.getClient(FaceDetectorOptions.Builder().build()).apply { close() }
        var faces: List<Face>? = null
        // Unconfined starts the coroutine on this thread right away. The assertion needs faces to
        // be set by the time launch returns, so a detection that was still pending would leave it
        // null and fail.
        CoroutineScope(Dispatchers.Unconfined).launch { faces = FaceDetection.detectFaces(closed, frame(40f, 60f, 1f, skin)) }
        assertEquals(emptyList<Face>(), faces)
    }

    /**
     * A minimal Image.Plane over a given buffer with chosen row and pixel strides, enough for
     * YuvFrame to read.
     */
    private class Plane(private val buffer: ByteBuffer, private val row: Int, private val pixel: Int) : Image.Plane() {
        override fun getBuffer() = buffer
        override fun getRowStride() = row
        override fun getPixelStride() = pixel
    }

    @Test
    fun yuvFrameIsPackedAsNv21() {
        // A 4 x 2 frame as cameras give it: padded Y rows, U and V interleaved in one buffer.
        val y = ByteBuffer.wrap(byteArrayOf(1, 2, 3, 4, 0, 0, 5, 6, 7, 8, 0, 0))
        // With pixel stride 2, the U plane reads 20 and 21, and the V plane, a slice starting at
        // index 1, reads 30 and 31; the two share one buffer, as interleaved chroma does.
        val uv = byteArrayOf(20, 30, 21, 31)
        val image = object : Image() {
            override fun getFormat() = ImageFormat.YUV_420_888
            override fun getWidth() = 4
            override fun getHeight() = 2
            override fun getTimestamp() = 0L
            override fun getTransform() = 0
            override fun getScalingMode() = 0
            override fun getPlanes(): Array<Image.Plane> =
                arrayOf(Plane(y, 6, 1), Plane(ByteBuffer.wrap(uv), 4, 2), Plane(ByteBuffer.wrap(uv, 1, 3).slice(), 4, 2))
            override fun close() = Unit
        }
        val buffer = YuvFrame(image, null).buffer
        // NV21 is the 8 Y bytes without padding, followed by V then U for each chroma sample: 30,
        // 20, 31, 21.
        assertEquals(listOf<Byte>(1, 2, 3, 4, 5, 6, 7, 8, 30, 20, 31, 21), List(12) { buffer.get() })
    }
}
