package ru.pelrorex.cashyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import java.io.OutputStream;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class CaptureCameraTest {

    private MainActivity activity;

    @Before
    public void start() throws Exception {
        activity = WebLayer.start();
    }

    @Test
    public void photoFromTheCameraAppComesBackAsJpegDataUrl() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertNull(WebLayer.call(activity, "captureCamera"));
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);

        JSONObject data = WebLayer.answer(activity).getJSONObject("data");
        assertFalse(data.getBoolean("cancelled"));
        assertEquals("40 x 30", WebLayer.size(data.getString("dataUrl")));
        assertEquals(data.getString("dataUrl"), data.getJSONArray("dataUrls").getString(0));
    }

    @Test
    public void askedPermissionRejectsWhenDeniedAndOpensTheCameraWhenGranted() throws Exception {
        assertNull(WebLayer.call(activity, "captureCamera"));
        JSONObject denied = answerPermission(PackageManager.PERMISSION_DENIED);
        assertFalse(denied.getBoolean("success"));
        assertEquals("Нет разрешения на камеру", denied.getJSONObject("error").getString("message"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        WebLayer.call(activity, "captureCamera");
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    /** Answers the system's permission dialog. */
    private JSONObject answerPermission(int result) throws Exception {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        Intent answer = new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] { Manifest.permission.CAMERA })
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result });
        shadowOf(activity).receiveResult(dialog.intent, Activity.RESULT_OK, answer);
        return WebLayer.answer(activity);
    }

    @Test
    public void cancelResolvesCancelledAndNoCameraAppRejects() throws Exception {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        WebLayer.call(activity, "captureCamera");
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        JSONObject cancelled = WebLayer.answer(activity);
        assertTrue(cancelled.getJSONObject("data").getBoolean("cancelled"));

        shadowOf(activity.getApplication()).checkActivities(true);
        JSONObject noCamera = WebLayer.call(activity, "captureCamera");
        assertEquals("Камера недоступна на устройстве", noCamera.getJSONObject("error").getString("message"));
    }
}
