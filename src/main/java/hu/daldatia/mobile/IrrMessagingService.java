/*
 * Entry point for push messages and push tokens: each message's data map first triggers a delivery
 * receipt with its notificationId and actionToken, then is shown as an incident alert if it has an
 * incidentId, otherwise as an informational notification built from its kind and data fields.
 */
package hu.daldatia.mobile;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Push belépési pont: kézbesítési visszaigazolás, majd incidens- vagy info-értesítés. */
public class IrrMessagingService extends FirebaseMessagingService {
    /** Háttérszálon fut, így a szerverhívás itt történhet. */
    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        ApiClient.receipt(this, data.get("notificationId"), data.get("actionToken"));
        if (data.get("incidentId") != null) {
            AlertNotifications.showIncident(this, data);
        } else {
            AlertNotifications.showInfoPush(this, data.get("kind"), data.get("data"));
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        ApiClient.uploadPushToken(this, token);
    }
}
