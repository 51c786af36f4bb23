package hu.daldatia.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubs.IrrServer;

/** Push delivery, the host's part: the push service is created and handed a message. */
final class Pushes {
    private Pushes() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Hands the push service a message of key, value pairs. */
    static void push(IrrMessagingService service, String... data) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2) bundle.putString(data[i], data[i + 1]);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    static void push(String... data) {
        push(Robolectric.buildService(IrrMessagingService.class).create().get(), data);
    }

    static List<Notification> posted() {
        return shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    static Notification postedFor(String incidentId) {
        return shadowOf(app().getSystemService(NotificationManager.class))
                .getNotification(AlertNotifications.notificationId(incidentId));
    }

    /** Whether the alarm's vibration is on. */
    static boolean vibrating() {
        return shadowOf(app().getSystemService(Vibrator.class)).isVibrating();
    }

    /** Runs the AlarmService that the last critical push asked for, as Android would. */
    static ServiceController<AlarmService> runAlarm() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(),
                AlertNotifications.criticalSound(app())), new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
        Intent start = shadowOf(app()).getNextStartedService();
        return Robolectric.buildService(AlarmService.class, start).create().startCommand(0, 1);
    }

    /** A critical push for the incident, with its alarm running. */
    static ServiceController<AlarmService> ring(String incidentId, String... more) {
        String[] data = new String[more.length + 4];
        data[0] = "incidentId";
        data[1] = incidentId;
        data[2] = "critical";
        data[3] = "1";
        System.arraycopy(more, 0, data, 4, more.length);
        push(data);
        return runAlarm();
    }

    /** The incident server stand-in, running around each test. */
    static final class StandIn extends ExternalResource {
        IrrServer server;

        @Override
        protected void before() throws Exception {
            server = new IrrServer(0);
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    /** Signs in against the stand-in server, as the web app's configure call does. */
    static void signIn(IrrServer server, String authToken) {
        IrrConfig.putString(app(), "native.serverUrl", "http://127.0.0.1:" + server.port());
        IrrConfig.putString(app(), "native.deviceId", "dev-1");
        IrrConfig.putString(app(), "native.authToken", authToken);
    }

    /** Runs the main looper until the condition holds, which a worker thread brings about. */
    static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
