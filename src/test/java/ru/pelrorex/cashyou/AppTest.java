/*
 * Drives MainActivity under Robolectric and calls the CashYouCapture plugin the way page scripts
 * do, by posting JSON to the WebView's androidBridge interface. Every call gets the next
 * callbackId from calls. answer then runs the bridge's plugin thread and the main looper and reads
 * the JavaScript the bridge last evaluated back into the page. When a method opens another app,
 * the test takes the intent the activity started for a result and answers it through reply,
 * playing the camera, gallery, permission dialog or scanner. Test images are blank PNGs shared
 * through the app's FileProvider, and assertImages decodes the returned JPEG data URLs to check
 * their sizes.
 */
package ru.pelrorex.cashyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import androidx.core.content.FileProvider;
import com.getcapacitor.MessageHandler;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app's jobs: Android starts MainActivity, the web layer calls the plugin as Capacitor's
 * native-bridge.js does, and the test answers for the user and the other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /**
     * This must equal the action the scanner stub builds its scan intent with, because
     * installScanner registers an activity for it and started compares against it.
     */
    private static final String SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    private MainActivity activity;
    /**
     * This is the callbackId of the latest call. JUnit makes a new instance for each test, so
     * every test starts from 0 and its first call uses "1".
     */
    private int calls;

    @Before
    public void start() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, but every test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is private, so reflection has to open it before it can be read.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // This is registered before the activity is built, so anything that asks for the current
        // WebView package during setup finds it.
        PackageInfo webView = new PackageInfo(); // the device's WebView, as a phone has one
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist when the tests run.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private JSONObject call(String method) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        // The pre-increment bumps calls before it goes into the message, so answer can match the
        // reply to this call. Options are always empty.
        bridge.postMessage("{\"callbackId\":\"" + ++calls + "\",\"pluginId\":\"CashYouCapture\",\"methodName\":\"" + method + "\",\"options\":{}}");
        // This is null for methods that only start another app, because no answer has been
        // evaluated yet.
        return answer();
    }

    /** Lets the plugin and main threads run, then returns the last call's window.Capacitor.fromNative(...) payload, if any. */
    private JSONObject answer() throws Exception {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        // The plugin thread runs its tasks in order, so once this countDown runs, every plugin
        // task queued before it has finished.
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        // The bridge evaluates its answer script on the main thread, so the main looper has to be
        // idled after the plugin thread is done.
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        // This keeps the text between the first '(' and the last ')'. For example,
        // "window.Capacitor.fromNative({...})" gives the JSON object.
        JSONObject payload = js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
        // Suppose call 3 opened the camera while the last script is still call 2's answer. The ids
        // differ, so this returns null and the old payload is not mistaken for call 3's.
        return payload != null && payload.getString("callbackId").equals(String.valueOf(calls)) ? payload : null;
    }

    @Test
    public void startLoadsTheWebLayerAndThePluginAnswersAvailable() throws Exception {
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        // open throws if the asset is absent, so this checks that the web layer is bundled.
        activity.getAssets().open("public/index.html").close();

        JSONObject data = call("available").getJSONObject("data");
        assertTrue(data.getBoolean("camera"));
        assertTrue(data.getBoolean("gallery"));
        assertTrue(data.getBoolean("document"));
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A bitmap that is never drawn on is blank, which is enough because only its size is
        // checked. PNG is lossless, so the quality of 100 is ignored.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    /** A file that the gallery or the scanner app shares with the app. */
    private Uri shared(byte[] bytes) throws Exception {
        File file = File.createTempFile("shared", ".img", activity.getCacheDir());
        Files.write(file.toPath(), bytes);
        // getUriForFile throws IllegalArgumentException for a file outside the authority's
        // configured roots, so this relies on the cache dir being one of them.
        return FileProvider.getUriForFile(activity, "ru.pelrorex.cashyou.fileprovider", file);
    }

    /** Calls the method and returns the activity that it starts for a result, of the given action. */
    private IntentForResult started(String method, String action) throws Exception {
        call(method);
        // This is null when nothing was started, and then the next line throws.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // A chooser carries its target in EXTRA_INTENT, so the action is checked on the target.
        // The outer intent is returned, because it is the one the result must be delivered for.
        Intent intent = started.intent.hasExtra(Intent.EXTRA_INTENT) ? started.intent.getParcelableExtra(Intent.EXTRA_INTENT) : started.intent;
        assertEquals(action, intent.getAction());
        return started;
    }

    private JSONObject reply(IntentForResult started, int resultCode, Intent result) throws Exception {
        // The shadow matches this intent to the request code it was started with and delivers
        // onActivityResult.
        shadowOf(activity).receiveResult(started.intent, resultCode, result);
        return answer();
    }

    private JSONObject data(String method, String action, int resultCode, Intent result) throws Exception {
        return reply(started(method, action), resultCode, result).getJSONObject("data");
    }

    private static void assertImages(JSONObject data, String... sizes) throws Exception {
        assertFalse(data.getBoolean("cancelled"));
        JSONArray dataUrls = data.getJSONArray("dataUrls");
        // dataUrl must repeat the first entry of dataUrls.
        assertEquals(dataUrls.getString(0), data.getString("dataUrl"));
        assertEquals(sizes.length, dataUrls.length());
        for (int i = 0; i < sizes.length; i++) {
            assertTrue(dataUrls.getString(i).startsWith("data:image/jpeg;base64,"));
            assertFalse(dataUrls.getString(i).contains("\n"));
            // 23 is the length of "data:image/jpeg;base64,", so the substring is the bare Base64.
            byte[] jpeg = Base64.decode(dataUrls.getString(i).substring(23), Base64.DEFAULT);
            Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
            assertEquals(sizes[i], image.getWidth() + " x " + image.getHeight());
        }
    }

    @Test
    public void captureCameraGivesThePhoto() throws Exception {
        // Granting first skips the permission dialog, so the first intent started is the camera.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        IntentForResult camera = started("captureCamera", MediaStore.ACTION_IMAGE_CAPTURE);
        // The test writes the photo into the EXTRA_OUTPUT URI as a camera app would. That happens
        // before the reply, and the result intent is null.
        try (OutputStream out = activity.getContentResolver().openOutputStream(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            out.write(png(40, 30));
        }
        assertImages(reply(camera, Activity.RESULT_OK, null).getJSONObject("data"), "40 x 30");
    }

    /** Calls captureCamera without the permission and answers the system's permission dialog. */
    private JSONObject answerPermission(int result) throws Exception {
        IntentForResult dialog = started("captureCamera", PackageManager.ACTION_REQUEST_PERMISSIONS);
        if (result == PackageManager.PERMISSION_GRANTED) {
            // The dialog's answer alone does not change the shadow's permission state, so a grant
            // is set here too and later checks agree with it.
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        return reply(dialog, Activity.RESULT_OK, answer);
    }

    @Test
    public void askedCameraPermissionRejectsWhenDeniedAndOpensTheCameraWhenGranted() throws Exception {
        JSONObject denied = answerPermission(PackageManager.PERMISSION_DENIED);
        assertEquals("Нет разрешения на камеру", denied.getJSONObject("error").getString("message"));
        // A denial must not open the camera.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void cameraCancelResolvesCancelledAndNoCameraAppRejects() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(data("captureCamera", MediaStore.ACTION_IMAGE_CAPTURE, Activity.RESULT_CANCELED, null).getBoolean("cancelled"));

        // From here on, Robolectric throws ActivityNotFoundException for an intent that no
        // installed activity resolves. That makes the camera intent fail as it would on a phone
        // without a camera app.
        shadowOf(activity.getApplication()).checkActivities(true);
        JSONObject noCamera = call("captureCamera");
        assertEquals("Камера недоступна на устройстве", noCamera.getJSONObject("error").getString("message"));
    }

    private JSONObject pick(Intent result) throws Exception {
        return data("pickGallery", Intent.ACTION_GET_CONTENT, Activity.RESULT_OK, result);
    }

    @Test
    public void pickGalleryGivesThePickedImage() throws Exception {
        assertImages(pick(new Intent().setData(shared(png(40, 30)))), "40 x 30");
    }

    @Test
    public void galleryCancelNoDataOrNoUriResolveCancelled() throws Exception {
        assertTrue(data("pickGallery", Intent.ACTION_GET_CONTENT, Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
        // Two more cases must also resolve as cancelled: a null result intent, and an intent
        // without a data URI.
        assertTrue(pick(null).getBoolean("cancelled"));
        assertTrue(pick(new Intent()).getBoolean("cancelled"));
    }

    @Test
    public void longerEdgeIsScaledDownTo2400KeepingTheRatio() throws Exception {
        // For 4800 x 1200, the longer edge scales by 2400/4800 = 0.5, which gives 600. For 10000 x
        // 2, the factor is 0.24, so 2 becomes 0.48, yet 1 is expected: the short edge must not
        // shrink to 0.
        assertImages(pick(new Intent().setData(shared(png(4800, 1200)))), "2400 x 600");
        assertImages(pick(new Intent().setData(shared(png(10000, 2)))), "2400 x 1");
    }

    @Test
    public void bytesThatDoNotDecodeGoOutUnchangedWithoutLineBreaks() throws Exception {
        // 100 zero bytes decode to no bitmap, so the plugin has to send the raw bytes.
        byte[] bytes = new byte[100];
        String dataUrl = pick(new Intent().setData(shared(bytes))).getString("dataUrl");
        // NO_WRAP matches the no-line-break rule that assertImages also checks.
        assertEquals("data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP), dataUrl);
    }

    private void installScanner() {
        ComponentName scanner = new ComponentName("com.example.scanner", "com.example.scanner.ScanActivity");
        IntentFilter filter = new IntentFilter(SCAN);
        // resolveActivity only matches implicit intents against filters that include
        // CATEGORY_DEFAULT. Without this category the scanner would not be found.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(scanner);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(scanner, filter);
    }

    private static Intent pages(ClipData.Item first, ClipData.Item... more) {
        // Each ClipData item carries one page's URI, which is how the result stub reads pages.
        ClipData clip = new ClipData("pages", new String[] { "image/*" }, first);
        for (ClipData.Item item : more) {
            clip.addItem(item);
        }
        Intent result = new Intent();
        result.setClipData(clip);
        return result;
    }

    @Test
    public void scanDocumentGivesEveryPage() throws Exception {
        installScanner();
        Intent result = pages(new ClipData.Item(shared(png(40, 30))), new ClipData.Item(shared(png(30, 40))));
        JSONObject data = data("scanDocument", SCAN, Activity.RESULT_OK, result);
        assertEquals("document", data.getString("source"));
        // Pages must come back in the order the scanner returned them.
        assertImages(data, "40 x 30", "30 x 40");
    }

    @Test
    public void scanCancelOrNoPagesResolveCancelledAndPagesWithoutImageReject() throws Exception {
        installScanner();
        assertTrue(data("scanDocument", SCAN, Activity.RESULT_CANCELED, null).getBoolean("cancelled"));
        // An OK result without ClipData yields no pages and counts as cancelled.
        assertTrue(data("scanDocument", SCAN, Activity.RESULT_OK, new Intent()).getBoolean("cancelled"));
        // A text-only item has no URI, so the page has no image.
        JSONObject noImage = reply(started("scanDocument", SCAN), Activity.RESULT_OK, pages(new ClipData.Item("page")));
        assertEquals("Сканер не вернул изображение", noImage.getJSONObject("error").getString("message"));
    }

    @Test
    public void withoutScannerScanDocumentGoesOnAsCaptureCamera() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // With no scanner installed, the stub's scan task fails. The test expects the plugin to go
        // on to the camera, which started checks.
        started("scanDocument", MediaStore.ACTION_IMAGE_CAPTURE);
    }
}
