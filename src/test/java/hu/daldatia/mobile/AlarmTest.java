/*
 * Tests the alarm that a critical push starts: AlarmService rings in the foreground with a looping
 * player, a vibration pattern, a raised alarm volume and a held wake lock, and dismissal, a clear
 * for its incident or ten minutes passing must undo all of these. It also covers the delayed start
 * while the app is in front, the full-screen alert on a locked device, the insistent-notification
 * fallback when the foreground start is refused, and the DND-bypassing channel.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Vibrator;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
    /** A push service whose foreground start is refused, as Android does for a background app. */
    public static class RefusedService extends IrrMessagingService {
        /**
         * Overriding startForegroundService affects only calls made on this service instance, so
         * only starts requested through this object are refused.
         */
        @Override
        public ComponentName startForegroundService(Intent service) {
            throw new IllegalStateException("not allowed");
        }
    }

    private AudioManager audio;

    @Before
    public void mutedAlarmStream() {
        audio = Pushes.app().getSystemService(AudioManager.class);
        // Each test starts from a muted alarm stream, so the ringing test can check the volume was
        // raised and assertStopped that it went back to 0; the static foreground flag is reset to
        // the background case.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 0, 0);
        MainActivity.inForeground = false;
    }

    private static MediaPlayer player(AlarmService service) {
        // Reads the service's player field by reflection; assertStopped expects it to be null once
        // the alarm is over.
        return ReflectionHelpers.getField(service, "player");
    }

    /**
     * Every stop path must turn off vibration, drop the player, release the wake lock, restore the
     * volume to 0 and end with the service stopping itself.
     */
    private void assertStopped(AlarmService service) {
        assertFalse(Pushes.vibrating());
        assertNull(player(service));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void criticalPushRingsInTheForeground() {
        AlarmService service = Pushes.ring("9", "priority", "P1", "title", "DB down").get();
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals(AlertNotifications.notificationId("9"), shadowOf(service).getLastForegroundNotificationId());
        assertEquals(AlertNotifications.CH_ALARM, n.getChannelId());
        assertEquals("🚨 P1 KRITIKUS INCIDENS", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(player(service).isPlaying());
        assertTrue(player(service).isLooping());
        assertTrue(Pushes.vibrating());
        assertArrayEquals(new long[]{0, 800, 300, 800, 300, 800, 1200}, shadowOf(Pushes.app().getSystemService(Vibrator.class)).getPattern());
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_ALARM) > 0);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        // With the keyguard not locked no activity is started; the locked-device test below gets
        // the full-screen alert instead.
        assertNull(shadowOf(service).getNextStartedActivity());
    }

    @Test
    public void manualAlertWhileTheAppIsInFrontRingsAfterTheDelay() {
        MainActivity.inForeground = true;
        AlarmService service = Pushes.ring("10", "manual", "1").get();
        assertFalse(Pushes.vibrating());
        assertNull(player(service));
        // 4500 ms of looper time is enough for the delayed start to play and vibrate; this test
        // does not pin the exact delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(Pushes.vibrating());
        assertTrue(player(service).isPlaying());
    }

    @Test
    public void lockedDeviceGetsTheFullScreenAlert() {
        shadowOf(Pushes.app().getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        AlarmService service = Pushes.ring("11", "title", "DB down").get();
        Intent alert = shadowOf(service).getNextStartedActivity();
        assertEquals(CriticalAlertActivity.class.getName(), alert.getComponent().getClassName());
        assertEquals("11", alert.getStringExtra(AlertNotifications.EXTRA_INCIDENT));
        assertEquals("DB down", alert.getStringExtra(AlertNotifications.EXTRA_TITLE));
    }

    @Test
    public void refusedServiceFallsBackToTheInsistentCriticalChannel() {
        // A refused foreground start must still leave a visible alarm: a notification on the
        // critical channel carrying the insistent flag, which repeats its sound.
        Pushes.push(Robolectric.buildService(RefusedService.class).create().get(),
                "incidentId", "12", "critical", "1");
        Notification n = Pushes.postedFor("12");
        assertEquals(AlertNotifications.CH_CRITICAL, n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_INSISTENT) != 0);
    }

    @Test
    public void dndAccessMovesTheAlarmToTheBypassingChannel() {
        NotificationManager nm = Pushes.app().getSystemService(NotificationManager.class);
        AlertNotifications.createChannels(Pushes.app());
        // Channels are created before DND policy access is granted; the ring afterwards must still
        // pick the bypassing channel, and no CH_ALARM channel may be left registered.
        shadowOf(nm).setNotificationPolicyAccessGranted(true);
        AlarmService service = Pushes.ring("13").get();
        String channel = shadowOf(service).getLastForegroundNotification().getChannelId();
        assertEquals(AlertNotifications.CH_ALARM_DND, channel);
        assertTrue(nm.getNotificationChannel(channel).canBypassDnd());
        assertNull(nm.getNotificationChannel(AlertNotifications.CH_ALARM));
    }

    @Test
    public void dismissingTheNotificationStopsTheAlarm() {
        ServiceController<AlarmService> controller = Pushes.ring("14");
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        // Delivers the notification's delete intent to the same service as start id 2, the path a
        // swipe-away takes.
        controller.withIntent(shadowOf(n.deleteIntent).getSavedIntent()).startCommand(0, 2);
        assertStopped(controller.get());
    }

    @Test
    public void clearStopsTheAlarmButAnotherIncidentsStopDoesNot() {
        AlarmService service = Pushes.ring("15").get();
        // A stop for a different incident must leave this alarm ringing; the looper is idled after
        // each call so anything they post has run before the check.
        AlarmService.stop("16");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Pushes.vibrating());
        AlertNotifications.clear(Pushes.app(), "15");
        shadowOf(Looper.getMainLooper()).idle();
        assertStopped(service);
    }

    @Test
    public void alarmStopsAfterTenMinutes() {
        AlarmService service = Pushes.ring("17").get();
        // Advancing the main looper by ten minutes fires the alarm's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertStopped(service);
    }
}
