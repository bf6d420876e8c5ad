// Stand-in for ML Kit's FaceDetector: finds at most one face in the bitmap it is given, with no
// model. The face box is the bounding box of the pixels that differ clearly from the border colour
// (the top-left pixel); a uniform image has no face. The box is in the bitmap's own coordinates
// (the callers pass rotation 0). The task completes at once; once the detector is closed, it fails.
package com.google.mlkit.vision.face;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.List;

public final class FaceDetector {
    /** A pixel differs clearly when one of its colour channels differs by more than this. */
    private static final int CHANNEL_TOLERANCE = 32;

    private boolean closed;

    FaceDetector() {
    }

    public Task<List<Face>> process(InputImage image) {
        if (closed) {
            return Tasks.forException(new IllegalStateException("The face detector is closed"));
        }
        Bitmap bitmap = image.getBitmapInternal();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        int border = pixels[0];
        int left = width, top = height, right = -1, bottom = -1;
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                if (differs(pixels[y * width + x], border)) {
                    left = Math.min(left, x);
                    top = Math.min(top, y);
                    right = Math.max(right, x);
                    bottom = Math.max(bottom, y);
                }
            }
        }
        List<Face> faces = new ArrayList<>();
        if (right >= 0) {
            // Rect's right and bottom are exclusive, so differing pixels at x 2 to 5 and y 3 to 4
            // give Rect(2, 3, 6, 5).
            faces.add(new Face(new Rect(left, top, right + 1, bottom + 1)));
        }
        return Tasks.forResult(faces);
    }

    /** The stand-in holds no model: closing only makes later calls fail. */
    public void close() {
        closed = true;
    }

    private static boolean differs(int pixel, int border) {
        // Shifts 0, 8 and 16 compare blue, green and red; alpha is never compared.
        for (int shift = 0; shift <= 16; shift += 8) {
            int a = (pixel >> shift) & 0xFF;
            int b = (border >> shift) & 0xFF;
            if (Math.abs(a - b) > CHANNEL_TOLERANCE) {
                return true;
            }
        }
        return false;
    }
}
