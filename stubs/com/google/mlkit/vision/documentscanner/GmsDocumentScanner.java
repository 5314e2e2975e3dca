// Stand-in for the ML Kit document scanner client (no registry here serves ML Kit). It stands for
// the device's scanner app: the scan starts through that app's activity, when one is installed.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {

    static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

    private final GmsDocumentScannerOptions options;

    GmsDocumentScanner(GmsDocumentScannerOptions options) {
        this.options = options;
    }

    /**
     * This stub finds the scan activity by an action on the device and fails the task when none
     * resolves. ML Kit instead starts its own scanner through Google Play services.
     */
    public Task<IntentSender> getStartScanIntent(Activity activity) {
        Intent intent = new Intent(ACTION_SCAN);
        intent.putExtras(options.extras);
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            return Tasks.forException(new IllegalStateException("No document scanner on this device"));
        }
        return Tasks.forResult(PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_IMMUTABLE).getIntentSender());
    }
}
