// Stand-in for the ML Kit document scanner's entry point (no registry here serves ML Kit).
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {

    private GmsDocumentScanning() {}

    public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
        return new GmsDocumentScanner(options);
    }
}
