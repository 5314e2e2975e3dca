/*
 * Starts the Capacitor web app, registering the capture plugin before super.onCreate builds the
 * bridge.
 */
package ru.pelrorex.cashyou;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(CashYouCapturePlugin.class);
        super.onCreate(savedInstanceState);
    }
}
