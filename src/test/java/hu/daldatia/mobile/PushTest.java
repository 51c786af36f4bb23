/*
 * Tests how IrrMessagingService turns pushes into notifications: incident pushes get a channel by
 * priority, a title and text built from their fields, and Acknowledge and Open actions in the
 * stored language. Info pushes are parsed by kind, and the raw data is shown under the title IRR
 * when the kind is unknown or the JSON is bad.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static String title(Notification n) {
        return n.extras.getString(Notification.EXTRA_TITLE);
    }

    private static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void incidentPushPostsOnTheChannelOfItsPriority() {
        Pushes.push("incidentId", "7", "priority", "P2", "number", "1042", "service", "Billing",
                "title", "API down");
        Pushes.push("incidentId", "8", "priority", "P4", "number", "1043");
        Notification high = Pushes.postedFor("7");
        assertEquals(AlertNotifications.CH_HIGH, high.getChannelId());
        assertEquals("P2 · Incidens #1042", title(high));
        assertEquals("Billing · API down", text(high));
        assertEquals("Nyugtázás", high.actions[0].title.toString());
        assertEquals("Incidens megnyitása", high.actions[1].title.toString());
        assertEquals(AlertNotifications.CH_LOW, Pushes.postedFor("8").getChannelId());

        // Switching the stored language to en changes the texts of the next push; reposting
        // incident 7 reuses its notification id.
        IrrConfig.putString(Pushes.app(), Strings.LANG, "en");
        Pushes.push("incidentId", "7", "priority", "P2", "number", "1042");
        assertEquals("P2 · Incident #1042", title(Pushes.postedFor("7")));
        assertEquals("Acknowledge", Pushes.postedFor("7").actions[0].title.toString());
    }

    @Test
    public void replacementRequestShowsItsTexts() {
        Pushes.push("kind", "replacement_request", "data",
                "{\"requester\":\"Kiss Anna\",\"schedule\":\"Ügyelet\",\"start\":\"2026-12-18T08:00:00Z\","
                        + "\"reason\":\"beteg\"}");
        Notification n = Pushes.posted().get(0);
        assertEquals("Helyettesítési kérés", title(n));
        // Only the start and end of the text are checked, leaving the formatted start time between
        // them unpinned.
        assertTrue(text(n), text(n).startsWith("Kiss Anna helyettest kér: Ügyelet, "));
        assertTrue(text(n), text(n).endsWith("-tól – beteg"));
    }

    @Test
    public void otherKindOrBadJsonShowsTheRawData() {
        Pushes.push("kind", "shift_changed", "data", "{\"shift\":3}");
        Pushes.push("kind", "replacement_request", "data", "not json");
        List<Notification> posted = Pushes.posted();
        assertEquals(2, posted.size());
        // Each notification may hold either payload, so the check does not depend on posting
        // order.
        for (Notification n : posted) {
            assertEquals("IRR", title(n));
            assertTrue(text(n), text(n).equals("{\"shift\":3}") || text(n).equals("not json"));
        }
    }
}
