// Stand-in for the ML Kit document scanner's options (no registry here serves ML Kit): the members the
// app calls. The scanner hands them to the device's scanner app as extras of its scan intent.
package com.google.mlkit.vision.documentscanner;

import android.os.Bundle;

public class GmsDocumentScannerOptions {

    public static final int RESULT_FORMAT_JPEG = 1;
    public static final int SCANNER_MODE_FULL = 1;

    final Bundle extras;

    private GmsDocumentScannerOptions(Bundle extras) {
        this.extras = extras;
    }

    public static class Builder {

        private final Bundle extras = new Bundle();

        public Builder setGalleryImportAllowed(boolean allowed) {
            extras.putBoolean("galleryImportAllowed", allowed);
            return this;
        }

        public Builder setPageLimit(int limit) {
            extras.putInt("pageLimit", limit);
            return this;
        }

        /**
         * This stub takes a single format, while ML Kit's builder also accepts further formats as
         * extra arguments.
         */
        public Builder setResultFormats(int format) {
            extras.putInt("resultFormats", format);
            return this;
        }

        public Builder setScannerMode(int mode) {
            extras.putInt("scannerMode", mode);
            return this;
        }

        public GmsDocumentScannerOptions build() {
            return new GmsDocumentScannerOptions(new Bundle(extras));
        }
    }
}
