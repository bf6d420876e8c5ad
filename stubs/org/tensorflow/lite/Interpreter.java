// Stand-in for TensorFlow Lite's Interpreter: runs no model (the model bytes are ignored). For the
// app's face model it computes a 192-float embedding from the input image itself: the mean of
// each of the 3 channels over an 8 x 8 grid of blocks, so the same image gives the same vector and
// a different image a distant one.
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.util.Map;

public final class Interpreter {
    private static final int GRID = 8;
    private static final int CHANNELS = 3;

    public Interpreter(ByteBuffer byteBuffer, Options options) {
    }

    /**
     * inputs[0]: a square image as a ByteBuffer of floats in the buffer's byte order, 3 per pixel,
     * row by row; outputs.get(0): a float[1][192] that receives the embedding.
     */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, Object> outputs) {
        ByteBuffer input = (ByteBuffer) inputs[0];
        float[] embedding = ((float[][]) outputs.get(0))[0];
        // A 112 x 112 input holds 112 * 112 * 3 * 4 = 150528 bytes; 150528 / 12 = 12544, whose
        // root 112 is the side, giving 14 x 14 blocks.
        int side = (int) Math.round(Math.sqrt(input.capacity() / (double) (CHANNELS * Float.BYTES)));
        for (int by = 0; by < GRID; by++) {
            for (int bx = 0; bx < GRID; bx++) {
                double[] sums = new double[CHANNELS];
                int count = 0;
                for (int y = by * side / GRID; y < (by + 1) * side / GRID; y++) {
                    for (int x = bx * side / GRID; x < (bx + 1) * side / GRID; x++) {
                        for (int c = 0; c < CHANNELS; c++) {
                            sums[c] += input.getFloat(((y * side + x) * CHANNELS + c) * Float.BYTES);
                        }
                        count++;
                    }
                }
                for (int c = 0; c < CHANNELS; c++) {
                    embedding[(by * GRID + bx) * CHANNELS + c] = count == 0 ? 0f : (float) (sums[c] / count);
                }
            }
        }
    }

    /** The stand-in runs on the caller's thread, so the options keep nothing. */
    public static class Options {
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
