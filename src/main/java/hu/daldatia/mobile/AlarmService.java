/*
 * Runs a foreground service that loops the critical sound on the alarm stream with a repeating
 * vibration, optionally after a delay, and opens the alert screen when the device is asleep or
 * locked. A static weak reference and the current incident id let stop() reach the live instance.
 * The stop intent, the ten-minute timeout and onDestroy all lead to stopAlarm, which undoes the
 * player, vibration, wake lock and volume change. The stopped flag keeps a posted delayed ring
 * from starting sound after a stop.
 */
package hu.daldatia.mobile;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

/** Foreground service that loops the alarm sound and vibration until stopped or timed out. */
public class AlarmService extends Service {
    /**
     * 10 × 60,000 ms = 600,000 ms; it also bounds the wake lock, with 5 s to spare.
     */
    private static final long MAX_RING_MS = 10 * 60_000L;
    /**
     * Delay before ringing when started with afterEmergency set.
     */
    private static final long EMERGENCY_SOUND_MS = 4500L;
    private static final String ACTION_STOP = "hu.daldatia.mobile.STOP_ALARM";
    private static final String EXTRA_ID = "notificationId";
    private static final String EXTRA_NOTIFICATION = "notification";
    private static final String EXTRA_ALERT = "alertIntent";
    private static final String EXTRA_DELAY = "afterEmergency";
    /**
     * Millisecond timings starting with no delay: three 800 ms pulses with 300 ms gaps, then 1200
     * ms of quiet. Repeat index 0 loops the whole pattern until cancel.
     */
    private static final long[] VIBRATION = {0, 800, 300, 800, 300, 800, 1200};
    /**
     * stop() reads this on the caller's thread, while onStartCommand writes it on the main thread.
     */
    private static volatile String currentIncident;
    /**
     * Weak, so the static field does not keep a finished service reachable.
     */
    private static WeakReference<AlarmService> running = new WeakReference<>(null);

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = this::stopAlarm;
    private final Runnable delayedRing = this::ring;
    private MediaPlayer player;
    private Vibrator vibrator;
    private PowerManager.WakeLock wakeLock;
    /**
     * -1 means nothing to restore; 0 means the alarm stream was muted before ringing.
     */
    private int restoreVolume = -1;
    /**
     * Checked in ring so a delayed ring that fires after stopAlarm does nothing.
     */
    private boolean stopped;

    /**
     * Returns false instead of throwing when the foreground service cannot be started.
     */
    public static boolean start(Context context, int id, Notification notification,
                                String incidentId, Intent alertIntent,
                                boolean afterEmergency) {
        Intent intent = new Intent(context, AlarmService.class)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NOTIFICATION, notification)
                .putExtra(EXTRA_ALERT, alertIntent)
                .putExtra(EXTRA_DELAY, afterEmergency)
                .putExtra("incidentId", incidentId);
        try {
            ContextCompat.startForegroundService(context, intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Request code id keeps stop intents for different notifications apart. The intent carries no
     * incident, so it stops whatever alarm is running.
     */
    public static PendingIntent stopIntent(Context context, int id) {
        Intent intent = new Intent(context, AlarmService.class).setAction(ACTION_STOP);
        return PendingIntent.getService(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * A null id, or no current incident, stops unconditionally; otherwise only the matching
     * incident stops. stopAlarm is posted to the main looper, where the service's other handler
     * work runs.
     */
    public static void stop(String incidentId) {
        if (incidentId != null && currentIncident != null
                && !incidentId.equals(currentIncident)) return;
        AlarmService service = running.get();
        if (service != null) new Handler(Looper.getMainLooper()).post(service::stopAlarm);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing intent is treated like a stop request.
        if (intent == null || ACTION_STOP.equals(intent.getAction())) {
            stopAlarm();
            return START_NOT_STICKY;
        }
        int id = intent.getIntExtra(EXTRA_ID, 1);
        Notification notification = intent.getParcelableExtra(EXTRA_NOTIFICATION);
        running = new WeakReference<>(this);
        currentIncident = intent.getStringExtra("incidentId");
        // When startForeground throws, the notification is still posted, so the alert stays
        // visible.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(id, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(id, notification);
            }
        } catch (Exception e) {
            // Fall back to posting the notification directly.
            try {
                NotificationManagerCompat.from(this).notify(id, notification);
            } catch (SecurityException ignored) {
            }
        }

        // Reset so a new start after a stop can ring, and cancel a delay left by an earlier start.
        stopped = false;
        handler.removeCallbacks(delayedRing);
        if (intent.getBooleanExtra(EXTRA_DELAY, false)) {
            handler.postDelayed(delayedRing, EMERGENCY_SOUND_MS);
        } else {
            ring();
        }

        // Start the alert screen directly when the screen is off or the device is locked.
        Intent alertIntent = intent.getParcelableExtra(EXTRA_ALERT);
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        // With the screen on and unlocked, the notification alone is shown.
        if (alertIntent != null && (!power.isInteractive() || keyguard.isKeyguardLocked())) {
            try {
                startActivity(alertIntent);
            } catch (Exception ignored) {
            }
        }

        // Each start restarts the timer, giving the newest alarm a full ten minutes.
        handler.removeCallbacks(timeout);
        handler.postDelayed(timeout, MAX_RING_MS);
        return START_NOT_STICKY;
    }

    private void ring() {
        if (stopped) return;
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ALARM)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build();
        PowerManager power = (PowerManager) getSystemService(POWER_SERVICE);
        // Created once per ringing session; its own timeout releases it even if stopAlarm never
        // runs.
        if (wakeLock == null) {
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "irr:alarm");
            wakeLock.acquire(MAX_RING_MS + 5000);
        }

        // A second start while the sound plays keeps the existing player.
        if (player == null) {
            AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
            try {
                // Raise a muted alarm stream; the volume is restored in stopAlarm().
                if (audio.getStreamVolume(AudioManager.STREAM_ALARM) == 0) {
                    restoreVolume = 0;
                    // 70% of the maximum, at least 1: a maximum of 7 gives 49 / 10 = 4, a maximum
                    // of 1 gives 0, raised to 1.
                    audio.setStreamVolume(AudioManager.STREAM_ALARM,
                            Math.max(1, audio.getStreamMaxVolume(AudioManager.STREAM_ALARM) * 7 / 10), 0);
                }
            } catch (Exception ignored) {
                // After a failure there is no volume change to undo.
                restoreVolume = -1;
            }
            try {
                player = new MediaPlayer();
                player.setAudioAttributes(attributes);
                player.setDataSource(this, AlertNotifications.criticalSound(this));
                player.setLooping(true);
                player.prepare();
                player.start();
            } catch (Exception e) {
                // A failed player is dropped and vibration still runs alone.
                if (player != null) player.release();
                player = null;
            }
        }

        if (vibrator == null) {
            vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrator.vibrate(VibrationEffect.createWaveform(VIBRATION, 0), attributes);
                } else {
                    vibrator.vibrate(VIBRATION, 0);
                }
            }
        }
    }

    private void stopAlarm() {
        // Set first so any ring still queued returns at once.
        stopped = true;
        handler.removeCallbacks(timeout);
        handler.removeCallbacks(delayedRing);
        if (player != null) {
            try {
                // stop may throw if the player never started; release runs either way.
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (restoreVolume >= 0) {
            try {
                ((AudioManager) getSystemService(AUDIO_SERVICE))
                        .setStreamVolume(AudioManager.STREAM_ALARM, restoreVolume, 0);
            } catch (Exception ignored) {
            }
            restoreVolume = -1;
        }
        // The timed wake lock may already have expired, so it is released only while held.
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        wakeLock = null;
        currentIncident = null;
        // DETACH leaves the notification on screen after the service ends.
        stopForeground(STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        stopped = true;
        handler.removeCallbacksAndMessages(null);
        // Runs the full cleanup only if sound or vibration is still active.
        if (player != null || vibrator != null) stopAlarm();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}
