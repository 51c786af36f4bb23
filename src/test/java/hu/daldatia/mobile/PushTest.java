package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Notification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    @Test
    public void incidentPushPostsOnTheChannelOfItsPriority() {
        Pushes.push("incidentId", "7", "priority", "P2", "number", "1042", "service", "Billing",
                "title", "API down");
        Pushes.push("incidentId", "8", "priority", "P4", "number", "1043");
        Notification high = Pushes.postedFor("7");
        assertEquals(AlertNotifications.CH_HIGH, high.getChannelId());
        assertEquals("P2 · Incidens #1042", high.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Billing · API down", high.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Nyugtázás", high.actions[0].title.toString());
        assertEquals("Incidens megnyitása", high.actions[1].title.toString());
        assertEquals(AlertNotifications.CH_LOW, Pushes.postedFor("8").getChannelId());
    }
}
