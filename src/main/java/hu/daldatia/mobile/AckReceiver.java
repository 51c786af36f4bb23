/*
 * Reads the incident id, action token, display number and test flag from the broadcast and clears
 * the incident's notification. A test only shows a local confirmation. Otherwise the server call
 * runs on a background thread, and an info notification reports the outcome.
 */
package hu.daldatia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Handles the acknowledge action tapped on an incident notification. */
public class AckReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        String incidentId = intent.getStringExtra("incidentId");
        String token = intent.getStringExtra("actionToken");
        String number = intent.getStringExtra("number");
        // Only the exact string "1" marks a test.
        boolean test = "1".equals(intent.getStringExtra("test"));
        // Without an incident id there is nothing to clear or acknowledge.
        if (incidentId == null) return;

        // Silence the incident immediately.
        AlertNotifications.clear(app, incidentId);

        if (test) {
            AlertNotifications.showInfo(app, incidentId,
                    Strings.get(app, "test_acked"));
            return;
        }

        // goAsync keeps the broadcast pending after onReceive returns, so the network call can
        // finish; the finally block releases it on every path.
        PendingResult result = goAsync();
        new Thread(() -> {
            try {
                int code = ApiClient.acknowledge(app, incidentId, token, "push_action");
                // Any 2xx code counts as acknowledged and 409 as already resolved; any other code,
                // such as 500, is shown in the failure text.
                if (code >= 200 && code < 300) {
                    AlertNotifications.showInfo(app, incidentId,
                            Strings.get(app, "incident_acked", number));
                } else if (code == 409) {
                    AlertNotifications.showInfo(app, incidentId,
                            Strings.get(app, "incident_resolved_already", number));
                } else {
                    AlertNotifications.showInfo(app, incidentId,
                            Strings.get(app, "ack_failed_open", code));
                }
            } catch (Exception e) {
                // Any thrown exception, such as having no network, is reported as offline.
                AlertNotifications.showInfo(app, incidentId,
                        Strings.get(app, "ack_failed_offline"));
            } finally {
                result.finish();
            }
        }).start();
    }
}
