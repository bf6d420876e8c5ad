/*
 * Copies a camera frame into a contiguous NV21 buffer one sample at a time, reading each sample
 * through its plane's row and pixel stride, so planes with padding copy correctly.
 */
package camera.face

import android.graphics.ImageFormat
import android.media.Image
import java.nio.ByteBuffer

/**
 * The planes of a YUV_420_888 [image] packed into one buffer in NV21 order (all Y rows, then the
 * V and U samples interleaved), the layout RenderScript takes as YUV input. [reuse] is filled
 * again when its capacity is exactly the packed size; the buffer is left at position 0.
 */
class YuvFrame(image: Image, reuse: ByteBuffer?) {
    val yuvFormat: Int = ImageFormat.NV21
    val buffer: ByteBuffer

    init {
        val width = image.width
        val height = image.height
        // Full-size luma plus quarter-size V and U: 640×480 gives 307200 + 153600 = 460800 bytes.
        val size = width * height * 3 / 2
        buffer = reuse?.takeIf { it.capacity() == size } ?: ByteBuffer.allocateDirect(size)
        buffer.clear()
        val (yPlane, uPlane, vPlane) = image.planes
        for (row in 0 until height) {
            for (col in 0 until width) {
                buffer.put(yPlane.buffer.get(row * yPlane.rowStride + col * yPlane.pixelStride))
            }
        }
        // Chroma is subsampled by two in both directions, so one V byte and one U byte cover each
        // 2×2 block.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                buffer.put(vPlane.buffer.get(row * vPlane.rowStride + col * vPlane.pixelStride))
                buffer.put(uPlane.buffer.get(row * uPlane.rowStride + col * uPlane.pixelStride))
            }
        }
        // Readers start at position 0 after the puts moved the position to the end.
        buffer.rewind()
    }
}
