/*
 * Turns bitmaps into 192-value embeddings with a TensorFlow Lite model and scores a bitmap by its
 * Euclidean distance to the nearest stored reference embedding. The companion's create reads the
 * labels, memory-maps the model from assets, builds a four-thread interpreter and allocates the
 * input buffers. loadReferences must fill the reference list once before distance is called,
 * because distance requires at least one reference. Every inference reuses the same intValues and
 * imgData buffers, so calls on one instance must not overlap.
 */
package classifier

import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import org.tensorflow.lite.Interpreter
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel
import java.util.Vector

/** Compares images with reference images by the distance of their TensorFlow Lite embeddings.  */
class TfLiteImageClassifier private constructor() : Comparer {
    companion object ClassifierFactory {
        /** Memory-map the model file in Assets.  */
        @Throws(IOException::class)
        private fun loadModelFile(assetManager: AssetManager, modelFilename: String): MappedByteBuffer {
            val fileDescriptor = assetManager.openFd(modelFilename)
            val inputStream = FileInputStream(fileDescriptor.fileDescriptor)
            val fileChannel = inputStream.channel
            val startOffset = fileDescriptor.startOffset
            val declaredLength = fileDescriptor.declaredLength
            // The mapping stays valid after the stream and descriptor are closed.
            return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
                .also { inputStream.close(); fileDescriptor.close() }
        }

        /**
         * Initializes a `Classifier`.
         */
        fun create(
            assetManager: AssetManager,
            modelFilename: String,
            labelFilename: String,
            inputSize: Int,
            isQuantized: Boolean
        ): Comparer {

            val classifier = TfLiteImageClassifier()

            // labelFilename must contain the asset URL prefix, and the part after it is used as
            // the asset path; without the prefix, index 1 does not exist and this throws.
            val actualFilename = labelFilename.split("file:///android_asset/").toTypedArray()[1]
            assetManager.open(actualFilename).bufferedReader().use {
                classifier.labels.addAll(it.lineSequence())
            }

            classifier.inputSize = inputSize

            classifier.isQuantized = isQuantized

            // Initialize TF Lite.
            val options = Interpreter.Options().apply {
                setNumThreads(4)
            }

            classifier.tfLite = Interpreter(loadModelFile(assetManager, modelFilename), options)


            // Pre-allocate buffers.
            classifier.imgData =
                ByteBuffer.allocateDirect(1 * inputSize * 1 * inputSize * 3 * if (isQuantized) 1 else 4)
            // imgData holds inputSize² pixels of 3 channels, using one byte per channel when
            // quantized and a four-byte float otherwise. For inputSize 224 that is 150528 or
            // 602112 bytes.
            classifier.imgData.order(ByteOrder.nativeOrder())
            classifier.intValues = IntArray(inputSize * inputSize)
            classifier.output3d = Array(1) { Array(1) { FloatArray(4) } }
            classifier.output2d = Array(1) { FloatArray(1) }
            classifier.output2dB = Array(1) { FloatArray(1) }
            classifier.output1d = FloatArray(1)
            return classifier
        }
    }

    // Config values.
    private var inputSize: Int = 0
    // Pre-allocated buffers.
    private val labels = Vector<String>()
    private lateinit var intValues: IntArray
    private var output3d: Array<Array<FloatArray>>? = null
    private var output2d: Array<FloatArray>? = null
    private var output2dB: Array<FloatArray>? = null
    private var output1d: FloatArray? = null

    private lateinit var imgData: ByteBuffer

    private var isQuantized = false

    private lateinit var tfLite: Interpreter

    private val extras = HashMap<String, Any>()

    // Embeddings of the reference images.
    private val referenceEmbeddings = arrayListOf<FloatArray>()

    override fun distance(bitmap: Bitmap): Float {
        require(referenceEmbeddings.isNotEmpty())

        val embedding = runInference(bitmap)
        // Takes the smallest distance over all references, so the single closest reference decides
        // the score.
        return referenceEmbeddings.minOf { euclideanDistance(embedding, it) }
    }

    private fun runInference(bitmap: Bitmap): FloatArray {
        // The bitmap is expected to be exactly inputSize by inputSize, because its rows are copied
        // into intValues and read back at index i * inputSize + j.
        bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        // Rewinding resets the position, so each call overwrites the buffer from the start instead
        // of writing past the previous image.
        imgData.rewind()
        for (i in 0 until inputSize) {
            for (j in 0 until inputSize) {
                val pixel = intValues[i * inputSize + j]
                if (isQuantized) {
                    // Quantized input takes the raw red, green and blue bytes and drops alpha.
                    imgData.put((pixel shr 16 and 0xFF).toByte())
                    imgData.put((pixel shr 8 and 0xFF).toByte())
                    imgData.put((pixel and 0xFF).toByte())
                } else {
                    // Float input maps each channel to [-1, 1). For example, 0 becomes -1.0, 128
                    // becomes 0.0 and 255 becomes 0.9921875.
                    imgData.putFloat(((pixel shr 16 and 0xFF) - 128.0f) / 128.0f)
                    imgData.putFloat(((pixel shr 8 and 0xFF) - 128.0f) / 128.0f)
                    imgData.putFloat(((pixel and 0xFF) - 128.0f) / 128.0f)
                }
            }
        }


        // The model yields one 192-dimensional embedding at output index 0.
        val dataVectorEmbedding192D = Array(1) { FloatArray(192) }
        val inputs = arrayOf(imgData)
        val outputs = mapOf(0 to dataVectorEmbedding192D)

        // Run the inference call.
        tfLite.runForMultipleInputsOutputs(inputs, outputs)
        // A new output array is made on every call, so a returned embedding is not overwritten by
        // later inferences.
        return dataVectorEmbedding192D[0]
    }

    private fun euclideanDistance(a: FloatArray, b: FloatArray): Float {
        // Assumes b is at least as long as a. For example, a=(0,0) and b=(3,4) give 9+16=25, and
        // the result is 5.
        val distance = a.indices.map {
            Math.pow((a[it] - b[it]).toDouble(), 2.0).toFloat()
        }.sum()

        return Math.pow(distance.toDouble(), 0.5).toFloat()
    }

    fun loadReferences(imgDir: File) {
        // References can be loaded only once, because a second call fails this require.
        require(referenceEmbeddings.isEmpty())
        // imgDir must be an existing directory, since listFiles returns null otherwise and the !!
        // throws.
        imgDir.listFiles()!!.forEach {
            // A file that does not decode as an image is skipped.
            val bmp = BitmapFactory.decodeFile(it.absolutePath) ?: return@forEach
            referenceEmbeddings.add(runInference(bmp))
        }
    }

}
