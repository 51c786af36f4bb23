/*
 * Tests the Acknowledge action on incident notifications: the action's PendingIntent is fired and
 * the outcome is read from a separate confirmation notification, covering success, an
 * already-resolved incident, an HTTP refusal, an unreachable server, test incidents and a
 * broadcast without an incident.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;

import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AckReceiverTest {
    @Rule
    public final Pushes.StandIn standIn = new Pushes.StandIn();

    @Before
    public void signIn() {
        // Signs in with a null auth token, so a push without an actionToken is answered with HTTP
        // 401, as the second test expects.
        Pushes.signIn(standIn.server, null);
    }

    private static Notification info(String incidentId) {
        // The confirmation sits at the incident's notification id plus 7, apart from the incident
        // notification that postedFor reads.
        return shadowOf(Pushes.app().getSystemService(NotificationManager.class))
                .getNotification(AlertNotifications.notificationId(incidentId) + 7);
    }

    /** Taps Acknowledge on the incident's notification and waits for the confirmation. */
    private static String acknowledge(String incidentId) throws Exception {
        PendingIntent action = Pushes.postedFor(incidentId).actions[0].actionIntent;
        // Clearing every notification before firing the action makes the wait below end only on
        // the new confirmation, not on one left from an earlier acknowledgement of the same
        // incident.
        Pushes.app().getSystemService(NotificationManager.class).cancelAll();
        action.send();
        // The answer comes from a worker thread, so the main looper is pumped until the
        // confirmation is posted.
        Pushes.await(() -> info(incidentId) != null);
        return info(incidentId).extras.getString(Notification.EXTRA_TEXT);
    }

    @Test
    public void acknowledgeActionConfirmsThenReportsAlreadyResolved() throws Exception {
        Pushes.push("incidentId", "21", "priority", "P2", "number", "1042", "actionToken", "act-21");
        assertEquals("#1042 incidens nyugtázva ✓", acknowledge("21"));
        // The server records the acknowledgement's source and the signed-in device id.
        assertEquals(List.of("push_action", "dev-1"), standIn.server.acknowledgements.get("21"));
        Pushes.push("incidentId", "21", "priority", "P2", "number", "1042", "actionToken", "act-21");
        assertEquals("#1042 incidens már le van zárva", acknowledge("21"));
        assertNull(Pushes.postedFor("21"));
    }

    @Test
    public void refusedOrUnreachableAcknowledgeTellsWhy() throws Exception {
        Pushes.push("incidentId", "22", "priority", "P2");
        assertEquals("A nyugtázás sikertelen (HTTP 401) – nyisd meg az IRR-t", acknowledge("22"));
        standIn.server.stop();
        Pushes.push("incidentId", "23", "priority", "P2", "actionToken", "act-23");
        // With the server stopped the request cannot connect, and the text comes from a string
        // resource rather than naming an HTTP code.
        assertEquals(Strings.get(Pushes.app(), "ack_failed_offline"), acknowledge("23"));
    }

    @Test
    public void testIncidentIsConfirmedOnTheDeviceAndMissingIdIsIgnored() throws Exception {
        Pushes.push("incidentId", "24", "priority", "P2", "test", "1", "actionToken", "act-24");
        assertEquals("Tesztriasztás nyugtázva ✓", acknowledge("24"));
        // A test incident is confirmed on the device without any acknowledgement reaching the
        // server.
        assertTrue(standIn.server.acknowledgements.isEmpty());

        Pushes.app().getSystemService(NotificationManager.class).cancelAll();
        // An explicit broadcast with no incident extra must post nothing.
        Pushes.app().sendBroadcast(new Intent(Pushes.app(), AckReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Pushes.posted().isEmpty());
    }
}
