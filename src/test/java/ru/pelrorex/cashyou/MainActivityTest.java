package ru.pelrorex.cashyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startLoadsTheWebLayerAndThePluginAnswersAvailable() throws Exception {
        MainActivity activity = WebLayer.start();
        assertEquals("https://localhost", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        activity.getAssets().open("public/index.html").close();

        JSONObject answer = WebLayer.call(activity, "available");
        assertTrue(answer.getBoolean("success"));
        JSONObject data = answer.getJSONObject("data");
        assertTrue(data.getBoolean("camera"));
        assertTrue(data.getBoolean("gallery"));
        assertTrue(data.getBoolean("document"));
    }
}
