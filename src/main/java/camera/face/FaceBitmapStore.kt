/*
 * Saves face bitmaps as PNG files in a "face_bitmap" folder under the app's internal files
 * directory, and reports whether that folder holds any files. Each save builds a millisecond
 * timestamp file name, creating the folder on demand, then compresses the bitmap at full quality.
 * Any exception is logged and turned into false.
 */
package camera.face

import android.content.Context
import android.graphics.Bitmap
import logging.AppLogger
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object FaceBitmapStore {

    /**
     * A null listing, such as from an I/O error, counts as having no bitmaps.
     */
    fun hasFaceBitmaps(context: Context) = getFaceBitmapDir(context).listFiles()?.isNotEmpty() == true

    fun getFaceBitmapDir(context: Context) = File(getFaceBitmapDirPath(context)).apply {
        if (!exists()) {
            mkdirs()
        }
    }

    fun saveFaceBitmap(context: Context, bmp: Bitmap) = try {
        createImageFile(context, "png").also {
            // Names clash only when two saves fall in the same millisecond, and the older file is
            // then deleted before writing.
            if (it.exists()) it.delete()
        }.let { file ->
            FileOutputStream(file).use {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, it)
            }.also { success ->
                if (success) {
                    AppLogger.debug("face bitmap was saved to $file")
                }
            }
        }
    } catch (e: Exception) {
        AppLogger.error(e)
        false
    }

    private fun getFaceBitmapDirPath(context: Context) =
        context.filesDir.toString() + File.separator + "face_bitmap"

    private fun createImageFile(context: Context, ext: String): File {
        // Locale.US keeps the digits ASCII whatever the device locale is.
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS", Locale.US)
        val now = Date()
        val fileName = "IMG_${sdf.format(now)}.$ext"
        return File(getFaceBitmapDir(context), fileName)
    }
}
