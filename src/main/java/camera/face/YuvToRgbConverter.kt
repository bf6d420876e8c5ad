/*
 * Converts camera Images to an RGBA Bitmap with the RenderScript YUV-to-RGB intrinsic. Each call
 * packs the image into a reused buffer through YuvFrame, copies it into an input allocation, runs
 * the intrinsic into an output allocation and copies the result into the caller's bitmap. The
 * allocations and the byte array are rebuilt only when the size, the YUV format or the buffer
 * capacity changes. Calls are synchronized because they share this state.
 */
package camera.face

import android.content.Context
import android.graphics.Bitmap
import android.media.Image
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicYuvToRGB
import android.renderscript.Type
import java.nio.ByteBuffer

/**
 * Converts YUV camera images to RGB bitmaps with RenderScript.
 */
class YuvToRgbConverter(context: Context) {
    private val rs = RenderScript.create(context)
    private val yuvToRgb = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs))

    private var yuvBuffer: ByteBuffer? = null
    private var inputAllocation: Allocation? = null
    private var outputAllocation: Allocation? = null

    private var yuvBytes = ByteArray(0)

    @Synchronized
    fun convertToBitmap(image: Image, output: Bitmap) {
        // Pack the image into the intermediate YUV buffer, handing over the previous one.
        val yuvFrame = YuvFrame(image, yuvBuffer)
        yuvBuffer = yuvFrame.buffer

        // This is true on the first call because inputAllocation is still null, so the non-null
        // assertions below hold.
        if (needsReallocation(image, yuvFrame)) {
            inputAllocation = Allocation.createTyped(
                rs,
                Type.Builder(rs, Element.U8(rs))
                    .setX(image.width)
                    .setY(image.height)
                    .setYuvFormat(yuvFrame.yuvFormat)
                    .create(),
                Allocation.USAGE_SCRIPT
            )

            yuvBytes = ByteArray(yuvFrame.buffer.capacity())

            outputAllocation =
                Allocation.createTyped(
                    rs,
                    Type.Builder(rs, Element.RGBA_8888(rs))
                        .setX(image.width)
                        .setY(image.height)
                        .create(),
                    Allocation.USAGE_SCRIPT
                )
        }
        // Reads yuvBytes.size bytes, which the reallocation check keeps equal to the buffer
        // capacity.
        yuvFrame.buffer.get(yuvBytes)

        // Convert the YUV Bitmap to ARGB.
        inputAllocation!!.copyFrom(yuvBytes)

        yuvToRgb.setInput(inputAllocation)
        yuvToRgb.forEach(outputAllocation)
        // The output bitmap must have the image's width and height to match the RGBA allocation.
        outputAllocation!!.copyTo(output)
    }

    private fun needsReallocation(image: Image, yuvFrame: YuvFrame): Boolean {
        return inputAllocation?.type?.x != image.width ||
                inputAllocation?.type?.y != image.height ||
                inputAllocation?.type?.yuv != yuvFrame.yuvFormat ||
                yuvBytes.size != yuvFrame.buffer.capacity()
    }
}
