/*
 * Tests the full-screen alert that a critical push opens through its notification's
 * fullScreenIntent: Open clears the alarm and opens the incident in MainActivity, while
 * Acknowledge disables itself during the server call, then closes after success or an
 * already-resolved answer, or re-enables as a retry with the cause in the footer. Test incidents
 * close without a call.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CriticalAlertActivityTest {
    @Rule
    public final Pushes.StandIn standIn = new Pushes.StandIn();

    @Before
    public void signIn() {
        // With a null auth token, alerts pushed without an actionToken get HTTP 401 on
        // acknowledge.
        Pushes.signIn(standIn.server, null);
    }

    /** The full-screen alert of a critical push, as its notification opens it. */
    private static CriticalAlertActivity alert(String incidentId, String... more) {
        Notification n = shadowOf(Pushes.ring(incidentId, more).get()).getLastForegroundNotification();
        // The saved intent behind the full-screen PendingIntent carries the extras the alert is
        // opened with, so building the activity from it uses the same input.
        Intent intent = shadowOf(n.fullScreenIntent).getSavedIntent();
        return Robolectric.buildActivity(CriticalAlertActivity.class, intent).setup().get();
    }

    /**
     * The layout is read by position: the content view's first child is the alert's root, its last
     * child the button bar and the one before that the footer text.
     */
    private static ViewGroup root(CriticalAlertActivity a) {
        return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
    }

    /** 0 is Open, 1 is Acknowledge. */
    private static Button button(CriticalAlertActivity a, int index) {
        ViewGroup bar = (ViewGroup) root(a).getChildAt(root(a).getChildCount() - 1);
        return (Button) bar.getChildAt(index);
    }

    private static String footer(CriticalAlertActivity a) {
        return ((TextView) root(a).getChildAt(root(a).getChildCount() - 2)).getText().toString();
    }

    @Test
    public void openClearsTheAlarmAndOpensTheIncident() {
        CriticalAlertActivity a = alert("31");
        button(a, 0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(Pushes.vibrating());
        Intent opened = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("31", opened.getStringExtra("incidentId"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void acknowledgeClosesAfterSuccessAndAfterAlreadyResolved() {
        CriticalAlertActivity a = alert("32", "actionToken", "act-32");
        Button ack = button(a, 1);
        ack.performClick();
        assertFalse(ack.isEnabled());
        assertEquals("Nyugtázás…", ack.getText().toString());
        // The server call runs off the main thread, so the main looper is pumped until the button
        // shows the success text.
        Pushes.await(() -> ack.getText().toString().equals("Nyugtázva ✓"));
        assertFalse(Pushes.vibrating());
        assertTrue(standIn.server.acknowledgements.containsKey("32"));
        // Finishing is delayed after the result; 900 ms of looper time is enough for it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(a.isFinishing());

        CriticalAlertActivity again = alert("32", "actionToken", "act-32");
        button(again, 1).performClick();
        // The server already holds the acknowledgement for incident 32, so the second attempt ends
        // with the already-resolved label and also closes.
        Pushes.await(() -> button(again, 1).getText().toString().equals("Már lezárva"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertTrue(again.isFinishing());
    }

    @Test
    public void lateAcknowledgeResponseLeavesANewerAlertShown() {
        CriticalAlertActivity a = alert("35", "actionToken", "act-35");
        Notification next = shadowOf(Pushes.ring("36").get()).getLastForegroundNotification();
        button(a, 1).performClick();
        // The newer incident's intent arrives while the first acknowledgement is in flight; the
        // late answer must neither close the alert now showing 36 nor clear its notification.
        a.onNewIntent(shadowOf(next.fullScreenIntent).getSavedIntent());
        Pushes.await(() -> standIn.server.acknowledgements.containsKey("35"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(900));
        assertFalse(a.isFinishing());
        assertTrue(Pushes.postedFor("36") != null);
    }

    @Test
    public void failedAcknowledgeOffersRetryAndNamesTheCause() {
        CriticalAlertActivity a = alert("33");
        Button ack = button(a, 1);
        ack.performClick();
        Pushes.await(ack::isEnabled);
        assertEquals("Újra", ack.getText().toString());
        assertEquals("A nyugtázás sikertelen (HTTP 401)", footer(a));
        assertFalse(a.isFinishing());

        // Removing the server URL makes the next attempt fail with no HTTP status, and the footer
        // switches to the no-connection text.
        IrrConfig.putString(Pushes.app(), "native.serverUrl", null);
        ack.performClick();
        Pushes.await(ack::isEnabled);
        assertEquals("Nincs kapcsolat az IRR szerverrel", footer(a));
    }

    @Test
    public void testIncidentClosesWithoutACall() {
        CriticalAlertActivity a = alert("34", "test", "1", "actionToken", "act-34");
        // A test incident finishes right on the click, with nothing sent to the server.
        button(a, 1).performClick();
        assertTrue(a.isFinishing());
        assertTrue(standIn.server.acknowledgements.isEmpty());
    }
}
