package ru.pelrorex.cashyou;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.util.Base64;
import androidx.core.content.FileProvider;
import com.getcapacitor.MessageHandler;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls the plugin as Capacitor's native-bridge.js does. */
final class WebLayer {

    static MainActivity start() throws Exception {
        // FileProvider keeps each authority's roots in a static cache, but every test has its own data dir.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        PackageInfo webView = new PackageInfo(); // the device's WebView, as a phone has one
        webView.packageName = "com.google.android.webview";
        webView.versionName = "131.0.6778.135";
        ShadowWebView.setCurrentWebViewPackage(webView);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static JSONObject call(MainActivity activity, String method) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(activity.getBridge().getWebView()).getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"callbackId\":\"1\",\"pluginId\":\"CashYouCapture\",\"methodName\":\"" + method + "\",\"options\":{}}");
        return answer(activity);
    }

    /** Lets the plugin and main threads run, then returns the last window.Capacitor.fromNative(...) payload, if any. */
    static JSONObject answer(MainActivity activity) throws Exception {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return js == null ? null : new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** The size of the JPEG in a data URL, as "width x height". */
    static String size(String dataUrl) {
        assertTrue(dataUrl.startsWith("data:image/jpeg;base64,"));
        byte[] jpeg = Base64.decode(dataUrl.substring(23), Base64.DEFAULT);
        Bitmap image = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        return image.getWidth() + " x " + image.getHeight();
    }
}
