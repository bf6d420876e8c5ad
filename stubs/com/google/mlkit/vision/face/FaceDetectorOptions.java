// Stand-in for ML Kit's FaceDetectorOptions: the modes the app sets. The stand-in detector works
// the same in every mode, so the options keep nothing.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int LANDMARK_MODE_NONE = 1;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    private FaceDetectorOptions() {
    }

    public static final class Builder {
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
