package ru.pelrorex.cashyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import com.getcapacitor.MessageHandler;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls the plugin as Capacitor's native-bridge.js does. */
final class WebLayer {

    static MainActivity start() {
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

    /** Lets the plugin and main threads run, then returns the last window.Capacitor.fromNative(...) payload. */
    static JSONObject answer(MainActivity activity) throws Exception {
        CountDownLatch pluginThreadDone = new CountDownLatch(1);
        activity.getBridge().execute(pluginThreadDone::countDown);
        pluginThreadDone.await(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        String js = shadowOf(activity.getBridge().getWebView()).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }
}
