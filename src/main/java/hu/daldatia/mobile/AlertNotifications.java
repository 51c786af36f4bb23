/*
 * Builds and posts the app's incident and info notifications from push data, and sets up the
 * Android notification channels they use. Every show method first calls createChannels, and
 * alarmChannel and criticalChannel choose the DND or plain ids with the same policy-access check.
 * For a critical incident, showIncident builds a silent alarm-channel notification with a
 * full-screen intent to CriticalAlertActivity and hands it to AlarmService. Only if
 * AlarmService.start returns false does it switch to the sounding critical channel and post the
 * notification itself. clear undoes the service, the notification and the full-screen screen for
 * one incident.
 */
package hu.daldatia.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * IRR kritikus riasztás értesítései.
 *
 * <ul>
 *   <li>Néma alarm csatorna: a notification {@code CATEGORY_ALARM} + full-screen intent;
 *       a hangot és a rezgést {@link AlarmService} adja.</li>
 *   <li>Teljes képernyős riasztás ({@link CriticalAlertActivity}).</li>
 *   <li>{@code USAGE_ALARM} hang + hosszú vibráció a kritikus (fallback) csatornán,
 *       ha az {@link AlarmService} nem indul el.</li>
 * </ul>
 */
public final class AlertNotifications {

  /**
   * Ids of the channels createChannels sets up; the DND variants are used in place of the plain
   * ones while notification policy access is granted.
   */
  public static final String CH_ALARM = "irr_alarm_v3";
  public static final String CH_ALARM_DND = "irr_alarm_dnd_v3";
  public static final String CH_CRITICAL = "irr_critical_v2";
  public static final String CH_CRITICAL_DND = "irr_critical_dnd_v2";
  public static final String CH_HIGH = "irr_high";
  public static final String CH_LOW = "irr_low";
  public static final String CH_INFO = "irr_info";

  // Elavult csatornák, amelyeket törlünk.
  private static final String[] RETIRED_CHANNELS = {
      "irr_critical",
      "irr_critical_dnd"
  };

  /**
   * An Android vibration pattern alternates off and on durations in milliseconds, starting with
   * off: no delay, three 800 ms pulses with 300 ms gaps, then a 1200 ms pause. It is used on the
   * critical channel and on the builder in the fallback path.
   */
  private static final long[] CRITICAL_VIBRATION =
      {0, 800, 300, 800, 300, 800, 1200};

  /**
   * Intent extra keys shared by the intents built here and by CriticalAlertActivity, which reads
   * them back in render.
   */
  public static final String EXTRA_INCIDENT = "incidentId";
  public static final String EXTRA_TOKEN = "actionToken";
  public static final String EXTRA_TRIGGERED = "triggeredAt";
  public static final String EXTRA_NUMBER = "number";
  public static final String EXTRA_SERVICE = "service";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_TEST = "test";

  private static final int RED = 0xFFD92D20;

  private AlertNotifications() {}

  /** Stabil notification-id az incidenshez (hash). */
  public static int notificationId(String incidentId) {
    // The prefix plus the incident id gives one int per incident. Repeated pushes for the same
    // incident therefore replace one notification, and clear can cancel it without storing
    // anything. showIncident uses nid+1 to nid+3 as PendingIntent request codes, and showInfo uses
    // +7 as a separate notification id.
    return ("irr-incident:" + incidentId).hashCode();
  }

  static Uri criticalSound(Context c) {
    // Points at the raw resource irr_critical in this app's package. It is used as the critical
    // channel sound and as the builder sound in the fallback path.
    return Uri.parse("android.resource://" + c.getPackageName() + "/raw/irr_critical");
  }

  /**
   * Csatornák létrehozása. Idempotens; minden értesítés előtt hívjuk.
   *
   * <p>A kritikus csatorna {@code USAGE_ALARM} hangattribútummal szól; az alarm
   * csatorna néma ({@code setSound(null)}), hang csak {@link AlarmService}-en át.
   */
  public static void createChannels(Context ctx) {
    // Channels exist only from Android 8.0. Below that, sound and vibration come from the builder
    // settings in showIncident.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);

    // USAGE_ALARM makes the critical channel's sound play as an alarm.
    AudioAttributes alarmAudio = new AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build();

    // Elavult csatornák törlése.
    for (String old : RETIRED_CHANNELS) {
      // The retired ids are checked on every call; the check skips the delete when the channel is
      // already gone.
      if (nm.getNotificationChannel(old) != null) {
        nm.deleteNotificationChannel(old);
      }
    }

    // ── Kritikus (fallback) csatorna: riasztó hang + rezgés + DND-áthidalás ────
    boolean hasDndAccess = nm.isNotificationPolicyAccessGranted();
    // Once a channel exists, the app cannot change its sound, vibration or DND bypass, so the DND
    // and plain variants need separate ids. While access is granted, the DND id is created and the
    // plain id is deleted right after.
    NotificationChannel critical = new NotificationChannel(
        hasDndAccess ? CH_CRITICAL_DND : CH_CRITICAL, Strings.get(ctx, "ch_critical"),
        NotificationManager.IMPORTANCE_HIGH);
    critical.setDescription(Strings.get(ctx, "ch_critical_desc"));
    critical.setSound(criticalSound(ctx), alarmAudio);
    critical.enableVibration(true);
    critical.setVibrationPattern(CRITICAL_VIBRATION);
    critical.enableLights(true);
    critical.setLightColor(0xFFFF0000);
    critical.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    critical.setBypassDnd(hasDndAccess);
    nm.createNotificationChannel(critical);
    if (hasDndAccess && nm.getNotificationChannel(CH_CRITICAL) != null) {
      nm.deleteNotificationChannel(CH_CRITICAL);
    }

    // AlarmService + full-screen intent esetére szándékosan süket notifikáció.
    NotificationChannel alarm = new NotificationChannel(
        hasDndAccess ? CH_ALARM_DND : CH_ALARM, Strings.get(ctx, "ch_critical"),
        NotificationManager.IMPORTANCE_HIGH);
    alarm.setDescription(Strings.get(ctx, "ch_critical_desc"));
    // setSound(null, null) removes the default sound a new channel would otherwise get, and
    // vibration is switched off too. Lights and public lockscreen visibility match the critical
    // channel.
    alarm.setSound(null, null);
    alarm.enableVibration(false);
    alarm.enableLights(true);
    alarm.setLightColor(0xFFFF0000);
    alarm.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    alarm.setBypassDnd(hasDndAccess);
    nm.createNotificationChannel(alarm);
    if (hasDndAccess && nm.getNotificationChannel(CH_ALARM) != null) {
      nm.deleteNotificationChannel(CH_ALARM);
    }

    // ── Magas (P1/P2): magas fontosság + rezgés ────────────────────────────
    NotificationChannel high = new NotificationChannel(
        CH_HIGH, Strings.get(ctx, "ch_high"),
        NotificationManager.IMPORTANCE_HIGH);
    high.setDescription(Strings.get(ctx, "ch_high_desc"));
    high.enableVibration(true);
    high.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    nm.createNotificationChannel(high);

    // ── Alacsony: alapértelmezett fontosság ─────────────────────────────────
    NotificationChannel low = new NotificationChannel(
        CH_LOW, Strings.get(ctx, "ch_low"), NotificationManager.IMPORTANCE_DEFAULT);
    low.setDescription(Strings.get(ctx, "ch_low_desc"));
    nm.createNotificationChannel(low);

    // ── Információ: alacsony fontosság ──────────────────────────────────────
    NotificationChannel info = new NotificationChannel(
        CH_INFO, Strings.get(ctx, "ch_info"), NotificationManager.IMPORTANCE_LOW);
    info.setDescription(Strings.get(ctx, "ch_info_desc"));
    nm.createNotificationChannel(info);
  }

  /** Az érvényes riasztó csatorna id-je az aktuális DND-jogosultság szerint. */
  public static String alarmChannel(Context ctx) {
    // Uses the same check as createChannels, so it names the channel the latest createChannels
    // call created, as long as access has not changed since.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CH_ALARM;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    return nm.isNotificationPolicyAccessGranted() ? CH_ALARM_DND : CH_ALARM;
  }

  public static String criticalChannel(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return CH_CRITICAL;
    NotificationManager nm = ctx.getSystemService(NotificationManager.class);
    return nm.isNotificationPolicyAccessGranted() ? CH_CRITICAL_DND : CH_CRITICAL;
  }

  /** UTC ISO időbélyeg → "HH:mm" helyi időben (hibánál üres). */
  private static String formatTime(String iso) {
    try {
      // Parses only the first 19 characters as UTC with seconds precision, so fractional seconds
      // or a zone suffix are ignored. Any input that fails, including an empty string, yields ""
      // and the caller leaves the time out.
      SimpleDateFormat in = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
      in.setTimeZone(TimeZone.getTimeZone("UTC"));
      String s = iso.length() >= 19 ? iso.substring(0, 19) : iso;
      Date d = in.parse(s);
      // The output uses the device's default time zone, because a new SimpleDateFormat starts with
      // that zone.
      return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(d);
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Kritikus/magas incidens értesítés megjelenítése adat payloadból.
   */
  public static void showIncident(Context ctx, Map<String, String> d) {
    // createChannels runs first, so the channel chosen below exists before posting. A payload
    // without incidentId is dropped and nothing is shown.
    createChannels(ctx);
    String incidentId = d.get("incidentId");
    if (incidentId == null) return;

    // Only the exact string "1" marks a critical incident; any other value, or none, takes the
    // non-critical path.
    boolean critical = "1".equals(d.get("critical"));
    String priority = valueOr(d.get("priority"), "P?");
    String title = valueOr(d.get("title"), Strings.get(ctx, "incident"));
    String service = valueOr(d.get("service"), "");
    String number = valueOr(d.get("number"), "");
    String triggeredAt = formatTime(valueOr(d.get("triggeredAt"), ""));
    // A missing or empty step counts as "0", the first step. Any other value appends the
    // not-acknowledged note to the body.
    boolean firstStep = "0".equals(valueOr(d.get("step"), "0"));

    // nid is also the base for request codes: the tap intent uses nid, the ack broadcast nid+1,
    // the full-screen intent nid+2 and the stop intent nid+3. Each incident's intents therefore
    // stay distinct, and FLAG_UPDATE_CURRENT refreshes only that incident's extras.
    int nid = notificationId(incidentId);

    // Értesítésre koppintás: incidens megnyitása az appban.
    PendingIntent openIntent = PendingIntent.getActivity(ctx, nid,
        new Intent(ctx, MainActivity.class)
            .putExtra(EXTRA_INCIDENT, incidentId)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Háttér-ACK gomb: elfogadom akció (BroadcastReceiver).
    PendingIntent ackIntent = PendingIntent.getBroadcast(ctx, nid + 1,
        new Intent(ctx, AckReceiver.class)
            .putExtra(EXTRA_INCIDENT, incidentId)
            .putExtra(EXTRA_TOKEN, d.get("actionToken"))
            .putExtra(EXTRA_NUMBER, number)
            .putExtra(EXTRA_TEST, d.get("test")),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // Critical heading: siren, priority and the critical label. Otherwise: priority, the incident
    // label, and "#" with the number, which may be empty.
    String heading = critical
        ? "🚨 " + priority + " " + Strings.get(ctx, "critical_incident")
        : priority + " · " + Strings.get(ctx, "incident") + " #" + number;
    // Body lines are service, then title, then the trigger time if formatTime could parse it, then
    // the not-acknowledged note on later steps.
    StringBuilder body = new StringBuilder()
        .append(service).append("\n").append(title)
        .append(triggeredAt.isEmpty() ? "" : "\n" + Strings.get(ctx, "triggered") + ": " + triggeredAt)
        .append(firstStep ? "" : " · " + Strings.get(ctx, "not_acknowledged"));

    // Kritikus riasztás a néma alarm csatornán megy: CategoryAlarm + full-screen intent;
    // a riasztó hangot és rezgést az AlarmService adja.
    String channelId = critical ? alarmChannel(ctx)
        : (("P1".equals(priority) || "P2".equals(priority)) ? CH_HIGH : CH_LOW);

    // channelId above sends non-critical P1 and P2 to CH_HIGH, and every other priority, including
    // the "P?" default, to CH_LOW. Both the tap target and the second action reuse openIntent. The
    // ack action carries the incident, token, number and test flag to AckReceiver.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, channelId)
        .setSmallIcon(R.drawable.ic_stat_irr)
        .setColor(RED)
        .setContentTitle(heading)
        .setContentText(service + " · " + title)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body.toString()))
        .setContentIntent(openIntent)
        .setAutoCancel(true)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setPriority(critical ? NotificationCompat.PRIORITY_MAX : NotificationCompat.PRIORITY_HIGH)
        .setCategory(critical ? NotificationCompat.CATEGORY_ALARM : NotificationCompat.CATEGORY_EVENT)
        .addAction(0, Strings.get(ctx, "acknowledge"), ackIntent)
        .addAction(0, Strings.get(ctx, "open_incident"), openIntent);

    if (critical) {
      // Full-screen intent → teljes képernyős riasztás (CriticalAlertActivity).
      Intent fsIntent = new Intent(ctx, CriticalAlertActivity.class)
          .putExtra(EXTRA_INCIDENT, incidentId)
          .putExtra(EXTRA_TOKEN, d.get("actionToken"))
          .putExtra(EXTRA_NUMBER, number)
          .putExtra(EXTRA_TITLE, title)
          .putExtra(EXTRA_SERVICE, service)
          .putExtra(EXTRA_TRIGGERED, triggeredAt)
          .putExtra(EXTRA_TEST, d.get("test"))
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
      // The full-screen intent carries everything render needs to draw the screen without the push
      // payload.
      PendingIntent fullScreen = PendingIntent.getActivity(ctx, nid + 2, fsIntent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      b.setFullScreenIntent(fullScreen, true);

      // Dismissing the notification fires the PendingIntent from AlarmService.stopIntent.
      PendingIntent stopIntent = AlarmService.stopIntent(ctx, nid + 3);
      b.setDeleteIntent(stopIntent);

      // Kézi riasztás, miközben az app előtérben van.
      boolean manualInForeground = "1".equals(d.get("manual")) && MainActivity.inForeground;
      // The built silent notification and the full-screen intent go to AlarmService. On true the
      // method returns here and posts nothing itself. manualInForeground is true only for a manual
      // alert while MainActivity reports being in the foreground.
      if (AlarmService.start(ctx, nid, b.build(), incidentId, fsIntent, manualInForeground)) {
        // Az AlarmService kezeli a hangot/rezgést.
        return;
      }
      // Ha a szerviz nem indult: kritikus csatorna saját hanggal és rezgéssel.
      b.setChannelId(criticalChannel(ctx));
      // Builder sound and vibration take effect only below Android 8.0, where channels do not
      // exist. From 8.0 the critical channel's own settings apply.
      b.setSound(criticalSound(ctx), AudioManager.STREAM_ALARM);
      b.setVibrate(CRITICAL_VIBRATION);
    }

    Notification n = b.build();
    // Kritikusnál a hang/rezgés ismétlődik, amíg az értesítést nem kezelik.
    if (critical) {
      // FLAG_INSISTENT repeats the sound until the notification is cancelled or the notification
      // shade is opened. It is a raw flag, so it is set on the built Notification.
      n.flags |= Notification.FLAG_INSISTENT;
    }
    try {
      NotificationManagerCompat.from(ctx).notify(nid, n);
    } catch (SecurityException ignored) {
      // POST_NOTIFICATIONS hiánya esetén csendben kihagyjuk.
    }
  }

  /** Információs jellegű pushok. */
  public static void showInfoPush(Context ctx, String kind, String dataJson) {
    createChannels(ctx);
    String title = Strings.get(ctx, "info_title");
    // The raw JSON text is the fallback body; a null payload gives an empty body.
    String body = dataJson == null ? "" : dataJson;
    // Only replacement_request gets a formatted title and body. A parse failure, including null
    // JSON, leaves the default title and the raw text.
    if ("replacement_request".equals(kind)) {
      try {
        JSONObject d = new JSONObject(dataJson);
        title = Strings.get(ctx, "replacement_title");
        body = Strings.get(ctx, "replacement_body",
            d.optString("requester"), d.optString("schedule"), formatTime(d.optString("start")))
            + (d.optString("reason").isEmpty() ? "" : " – " + d.optString("reason"));
      } catch (Exception ignored) {}
    }
    Intent open = new Intent(ctx, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
    // The hash of kind plus body is both the request code and the notification id. An identical
    // push replaces the earlier one, while a different body shows as a separate notification.
    PendingIntent pi = PendingIntent.getActivity(ctx, (kind + body).hashCode(), open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Info pushes are posted on CH_HIGH, not CH_INFO.
    NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CH_HIGH)
        .setSmallIcon(R.drawable.ic_stat_irr)
        .setColor(RED)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setContentIntent(pi)
        .setAutoCancel(true);
    try {
      NotificationManagerCompat.from(ctx).notify((kind + body).hashCode(), b.build());
    } catch (SecurityException ignored) {}
  }

  /** Riasztás lenyugtázása/lezárása utáni takarítás. */
  public static void clear(Context ctx, String incidentId) {
    // Stops the alarm sound, then removes the notification, then closes the full-screen screen if
    // it shows this incident; each step is keyed only by the incident id.
    AlarmService.stop(incidentId);
    NotificationManagerCompat.from(ctx).cancel(notificationId(incidentId));
    CriticalAlertActivity.dismissFor(incidentId);
  }

  /** Rövid, 8 másodperc után eltűnő információs értesítés. */
  public static void showInfo(Context ctx, String incidentId, String text) {
    createChannels(ctx);
    // Posted on the low-importance CH_INFO channel; setTimeoutAfter removes it after 8000 ms.
    Notification n = new NotificationCompat.Builder(ctx, CH_INFO)
        .setSmallIcon(R.drawable.ic_stat_irr)
        .setColor(RED)
        .setContentTitle("IRR")
        .setContentText(text)
        .setAutoCancel(true)
        .setTimeoutAfter(8000)
        .build();
    try {
      // The +7 offset keeps this message from replacing the incident's own notification, which
      // uses the bare id.
      NotificationManagerCompat.from(ctx)
          .notify(notificationId(incidentId) + 7, n);
    } catch (SecurityException ignored) {}
  }

  private static String valueOr(String v, String fallback) {
    // Null and empty are treated alike, so an empty payload value also falls back.
    return (v == null || v.isEmpty()) ? fallback : v;
  }
}
