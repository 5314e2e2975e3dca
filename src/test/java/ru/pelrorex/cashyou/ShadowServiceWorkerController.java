/*
 * Stands in for the WebView service worker controller whenever Robolectric applies this shadow.
 * Each call to getInstance gives a new controller that returns null settings and ignores any
 * client it is given.
 */
package ru.pelrorex.cashyou;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** The device's WebView provider hands out the service worker controller that Capacitor sets up. */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {

    @Implementation
    protected static ServiceWorkerController getInstance() {
        return new ServiceWorkerController() {
            @Override
            public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                return null;
            }

            @Override
            public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };
    }
}
