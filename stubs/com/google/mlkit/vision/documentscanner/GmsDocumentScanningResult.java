// Stand-in for the ML Kit document scanner's result (no registry here serves ML Kit): the scanner
// app returns one ClipData item per page, holding the page image's URI.
package com.google.mlkit.vision.documentscanner;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import java.util.ArrayList;
import java.util.List;

public class GmsDocumentScanningResult {

    private final List<Page> pages = new ArrayList<>();

    public static GmsDocumentScanningResult fromActivityResultIntent(Intent data) {
        if (data == null) {
            return null;
        }
        GmsDocumentScanningResult result = new GmsDocumentScanningResult();
        ClipData clip = data.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) {
            result.pages.add(new Page(clip.getItemAt(i).getUri()));
        }
        return result;
    }

    public List<Page> getPages() {
        return pages;
    }

    public static class Page {

        private final Uri imageUri;

        Page(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public Uri getImageUri() {
            return imageUri;
        }
    }
}
