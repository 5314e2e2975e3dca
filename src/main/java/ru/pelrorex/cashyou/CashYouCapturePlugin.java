/*
 * Gives the web layer three ways to get an image: camera capture, gallery pick and document scan.
 * Each call is answered with an object holding a cancelled flag, and on success a JPEG data URL
 * plus an array of them. Camera and gallery run through startActivityForResult with named activity
 * callbacks, and the camera path shares pendingCameraUri between launchCameraIntent and
 * onCameraResult. Scanning uses a launcher registered in load and parks the call in
 * pendingScanCall until handleDocumentScanResult or a fallback takes it. Every image ends in
 * uriToJpegDataUrl, which downscales and re-encodes it.
 */
package ru.pelrorex.cashyou;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.List;

/**
 * Camera capture, gallery picking and document scanning, returned to the web layer as JPEG data URLs.
 */
@CapacitorPlugin(
    name = "CashYouCapture",
    permissions = {
        @Permission(strings = { Manifest.permission.CAMERA }, alias = "camera"),
    }
)
public class CashYouCapturePlugin extends Plugin {

    // Cap in pixels on the longer side; for example a 4000x3000 photo comes back as 2400x1800.
    private static final int MAX_EDGE = 2400;
    // JPEG quality on the 0 to 100 scale that Bitmap.compress takes.
    private static final int JPEG_QUALITY = 88;

    // Content URI of the temp file the camera app writes into; launchCameraIntent sets it and
    // onCameraResult reads it, so only one capture can be tracked at a time.
    private Uri pendingCameraUri;
    private ActivityResultLauncher<IntentSenderRequest> documentScannerLauncher;

    @Override
    public void load() {
        // Registered here rather than per call because activity result launchers must be
        // registered before the activity starts; every scan result is routed to
        // handleDocumentScanResult.
        documentScannerLauncher = getBridge().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            this::handleDocumentScanResult
        );
    }

    @PluginMethod
    public void available(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("camera", true);
        ret.put("gallery", true);
        // Camera and gallery are always reported; document is true only when the launcher was
        // registered in load.
        ret.put("document", documentScannerLauncher != null);
        call.resolve(ret);
    }

    @PluginMethod
    public void captureCamera(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            // After the user answers, onCameraPerm re-checks the grant before launching.
            requestPermissionForAlias("camera", call, "onCameraPerm");
            return;
        }
        launchCameraIntent(call);
    }

    @PermissionCallback
    private void onCameraPerm(PluginCall call) {
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)
            == PackageManager.PERMISSION_GRANTED) {
            launchCameraIntent(call);
        } else {
            call.reject("Нет разрешения на камеру");
        }
    }

    private void launchCameraIntent(PluginCall call) {
        try {
            // The authority must match a FileProvider whose paths cover the cache dir, otherwise
            // getUriForFile throws and the outer catch rejects.
            File file = File.createTempFile("cy_cam_", ".jpg", getContext().getCacheDir());
            pendingCameraUri = FileProvider.getUriForFile(
                getContext(),
                getContext().getPackageName() + ".fileprovider",
                file
            );
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            List<ResolveInfo> resInfos = getContext()
                .getPackageManager()
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // Every camera app that may handle the intent needs write access to the output file
            for (ResolveInfo ri : resInfos) {
                getContext().grantUriPermission(ri.activityInfo.packageName, pendingCameraUri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
            // If no activity can start, the just-created temp file is deleted before rejecting;
            // the outer catch handles failures while creating the file or URI.
            try {
                startActivityForResult(call, intent, "onCameraResult");
            } catch (Exception e) {
                file.delete();
                call.reject("Камера недоступна на устройстве");
            }
        } catch (Exception e) {
            call.reject("Не удалось открыть камеру: " + e.getMessage(), e);
        }
    }

    @ActivityCallback
    private void onCameraResult(PluginCall call, ActivityResult result) {
        // With no call there is nothing to answer, so the result is dropped.
        if (call == null) {
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK) {
            // A cancelled or failed capture leaves an empty temp file, which is removed; the call
            // resolves with cancelled true instead of rejecting.
            if (pendingCameraUri != null) {
                getContext().getContentResolver().delete(pendingCameraUri, null, null);
            }
            resolveCancelled(call);
            return;
        }
        // The URI is taken and cleared before reading, so a later capture cannot pick up this
        // file.
        Uri uri = pendingCameraUri;
        pendingCameraUri = null;
        if (uri == null) {
            call.reject("Нет файла снимка");
            return;
        }
        try {
            resolveWithUri(call, uri);
        } catch (Exception e) {
            call.reject("Не удалось прочитать снимок: " + e.getMessage(), e);
        } finally {
            // The photo is a temporary file in the cache; it is not needed once it has been read.
            getContext().getContentResolver().delete(uri, null, null);
        }
    }

    @PluginMethod
    public void pickGallery(PluginCall call) {
        // CATEGORY_OPENABLE limits choices to content that openInputStream can read, which
        // uriToJpegDataUrl needs.
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(call, Intent.createChooser(intent, "Галерея"), "onGalleryResult");
    }

    @ActivityCallback
    private void onGalleryResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // A non-OK result or a missing intent counts as a cancel, not an error.
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null) {
            resolveCancelled(call);
            return;
        }
        // Only the single data URI is read; multiple selection is not requested.
        Uri uri = result.getData().getData();
        if (uri == null) {
            resolveCancelled(call);
            return;
        }
        try {
            resolveWithUri(call, uri);
        } catch (Exception e) {
            call.reject("Не удалось прочитать фото: " + e.getMessage(), e);
        }
    }

    @PluginMethod
    public void scanDocument(PluginCall call) {
        // Without a registered launcher the request becomes a plain camera capture.
        if (documentScannerLauncher == null) {
            captureCamera(call);
            return;
        }
        try {
            // One page, JPEG pages only, full scanner UI, and importing from the gallery is
            // allowed.
            GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(true)
                .setPageLimit(1)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
            GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
            // Keep-alive and the saved call let the call be resolved after this method returns,
            // from the launcher's result handler. Whoever takes the call back drops keep-alive, so
            // that its answer releases the saved call.
            call.setKeepAlive(true);
            getBridge().saveCall(call);
            // Links this call to the launcher's result handler, which has no call parameter of its
            // own.
            pendingScanCall = call;
            // Falls back to the plain camera when the scanner cannot be started
            scanner
                .getStartScanIntent(getActivity())
                .addOnSuccessListener(intentSender -> {
                    try {
                        documentScannerLauncher.launch(
                            new IntentSenderRequest.Builder(intentSender).build()
                        );
                    } catch (Exception e) {
                        // Taking and clearing the field first means only one path ever answers the
                        // saved call.
                        PluginCall pending = pendingScanCall;
                        pendingScanCall = null;
                        if (pending != null) {
                            pending.setKeepAlive(false);
                            captureCamera(pending);
                        }
                    }
                })
                .addOnFailureListener(e -> {
                    PluginCall pending = pendingScanCall;
                    pendingScanCall = null;
                    if (pending != null) {
                        pending.setKeepAlive(false);
                        captureCamera(pending);
                    }
                });
        } catch (Exception e) {
            // A synchronous failure while building options or the client also falls back to the
            // camera.
            pendingScanCall = null;
            call.setKeepAlive(false);
            captureCamera(call);
        }
    }

    // Set by scanDocument and taken by whichever of handleDocumentScanResult or the fallbacks runs
    // first; null means no scan is waiting.
    private PluginCall pendingScanCall;

    private void handleDocumentScanResult(ActivityResult result) {
        PluginCall call = pendingScanCall;
        pendingScanCall = null;
        if (call == null) {
            return;
        }
        // Keep-alive is dropped before any resolve or reject so the saved call is released by that
        // answer.
        call.setKeepAlive(false);
        if (result.getResultCode() != Activity.RESULT_OK) {
            resolveCancelled(call);
            return;
        }
        try {
            GmsDocumentScanningResult scanResult = GmsDocumentScanningResult.fromActivityResultIntent(
                result.getData()
            );
            // A null result is treated as an error, while an empty page list below counts as a
            // cancel.
            if (scanResult == null) {
                call.reject("Пустой результат сканера");
                return;
            }
            List<GmsDocumentScanningResult.Page> pages = scanResult.getPages();
            if (pages == null || pages.isEmpty()) {
                resolveCancelled(call);
                return;
            }
            JSArray arr = new JSArray();
            // Pages without an image URI are skipped; with the page limit of 1 the array usually
            // holds one entry.
            for (GmsDocumentScanningResult.Page page : pages) {
                Uri pageUri = page.getImageUri();
                if (pageUri != null) {
                    arr.put(uriToJpegDataUrl(pageUri));
                }
            }
            if (arr.length() == 0) {
                call.reject("Сканер не вернул изображение");
                return;
            }
            JSObject ret = new JSObject();
            ret.put("cancelled", false);
            ret.put("source", "document");
            // dataUrl repeats the first page for callers that want a single image; source is set
            // only on this path.
            ret.put("dataUrl", arr.getString(0));
            ret.put("dataUrls", arr);
            call.resolve(ret);
        } catch (Exception e) {
            call.reject("Ошибка сканера документа: " + e.getMessage(), e);
        }
    }

    // Shared by camera and gallery; unlike the scanner path it sets no source key.
    private void resolveWithUri(PluginCall call, Uri uri) throws Exception {
        String dataUrl = uriToJpegDataUrl(uri);
        JSObject ret = new JSObject();
        ret.put("cancelled", false);
        ret.put("dataUrl", dataUrl);
        JSArray arr = new JSArray();
        arr.put(dataUrl);
        ret.put("dataUrls", arr);
        call.resolve(ret);
    }

    // Cancelling resolves rather than rejects, so the web layer can tell a user cancel from a
    // failure.
    private void resolveCancelled(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("cancelled", true);
        call.resolve(ret);
    }

    private String uriToJpegDataUrl(Uri uri) throws Exception {
        // The resolver may return null instead of throwing, so that case is turned into an
        // exception for the caller's catch.
        InputStream in = getContext().getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new Exception("openInputStream null");
        }
        byte[] raw;
        try {
            raw = readAll(in);
        } finally {
            in.close();
        }
        // If the bytes cannot be decoded as a bitmap, they are returned unchanged under a JPEG
        // data URL label.
        Bitmap bmp = BitmapFactory.decodeByteArray(raw, 0, raw.length);
        if (bmp == null) {
            return "data:image/jpeg;base64," + Base64.encodeToString(raw, Base64.NO_WRAP);
        }
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        // Downscale so the longer edge is at most MAX_EDGE
        float scale = Math.min(1f, (float) MAX_EDGE / Math.max(w, h));
        if (scale < 1f) {
            // Math.max(1, ...) keeps a very thin image from rounding to a zero-pixel side, which
            // createScaledBitmap would reject.
            int nw = Math.max(1, Math.round(w * scale));
            int nh = Math.max(1, Math.round(h * scale));
            Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true);
            // createScaledBitmap can return the source bitmap itself, so the original is recycled
            // only when a new one was made.
            if (scaled != bmp) {
                bmp.recycle();
            }
            bmp = scaled;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, bos);
        // The pixels are no longer needed once compressed, so they are freed before the Base64
        // step.
        bmp.recycle();
        return (
            "data:image/jpeg;base64," +
            Base64.encodeToString(bos.toByteArray(), Base64.NO_WRAP)
        );
    }

    // Reads to end of stream in 16 KiB chunks and holds the whole file in memory.
    private static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[16384];
        int n;
        while ((n = in.read(buf)) != -1) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
