/*
 * Full-screen alarm screen for one critical incident, opened by the full-screen intent from
 * AlertNotifications and redrawn by onNewIntent when a newer alert arrives. render builds the
 * whole layout in code from the intent extras and wires the Open and Acknowledge buttons. A static
 * weak reference to the live instance lets dismissFor close it from elsewhere when its incident is
 * cleared. Acknowledge runs ApiClient.acknowledge on a worker thread and posts the result back
 * through a main-thread Handler.
 */
package hu.daldatia.mobile;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * Teljes képernyős kritikus riasztás.
 *
 * Piros sugaras háttér, pulzáló sziréna, nagy betűs incidens-cím, Open és
 * Acknowledge gomb. A zár fölé kerül, bekapcsolja és ébren tartja a kijelzőt.
 */
public class CriticalAlertActivity extends Activity {
  /**
   * A weak reference keeps the static field from holding a destroyed activity. onCreate sets it,
   * and onDestroy resets it only if it still points to that instance.
   */
  private static WeakReference<CriticalAlertActivity> current = new WeakReference<>(null);

  /** App-szinti zárás (pl. ack-ból): biztosan bezárja a riasztást. */
  public static void dismissFor(final String incidentId) {
    CriticalAlertActivity a = current.get();
    // The screen closes only when it shows the given incident; equals is called on the argument,
    // so it must not be null. finish runs through runOnUiThread because the caller may be on
    // another thread.
    if (a != null && incidentId.equals(a.incidentId)) {
      a.runOnUiThread(a::finish);
    }
  }

  private String incidentId;
  private ValueAnimator pulse;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Android 8.1+ a set*() API-val, régebbin ablak-flagekkel: zár fölött, képernyő bekapcsolva.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
      setShowWhenLocked(true);
      setTurnScreenOn(true);
    } else {
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
          | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    }
    // Keeps the display on for as long as this window is shown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    current = new WeakReference<>(this);
    render(getIntent());
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // setIntent makes getIntent return the newer alert; render then replaces the whole content
    // view.
    setIntent(intent);
    render(intent);
  }

  @Override
  protected void onDestroy() {
    if (pulse != null) pulse.cancel();
    // A newer instance may already have replaced current, so the field is reset only if it still
    // points here.
    if (current.get() == this) current = new WeakReference<>(null);
    super.onDestroy();
  }

  // ── Kirajzolás ─────────────────────────────────────────────────────────────

  private int dp(int v) {
    // Converts dp to pixels and truncates, e.g. 30 dp at density 2.625 is 78.75, which becomes 78
    // px.
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        getResources().getDisplayMetrics());
  }

  private TextView text(String s, int sp, boolean bold, int alpha) {
    TextView t = new TextView(this);
    t.setText(s);
    // alpha goes straight to Color.argb, so it takes 0–255 (255 opaque, 217 about 85%).
    t.setTextColor(Color.argb(alpha, 255, 255, 255));
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setGravity(Gravity.CENTER);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private Button button(String label, int bg, int fg) {
    Button b = new Button(this);
    b.setText(label);
    b.setAllCaps(false);
    b.setTextColor(fg);
    b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
    b.setTypeface(Typeface.DEFAULT_BOLD);
    GradientDrawable bgd = new GradientDrawable();
    bgd.setColor(bg);
    bgd.setCornerRadius(dp(30));
    b.setBackground(bgd);
    b.setStateListAnimator(null);
    // Width 0 with weight 1 makes the two buttons split the bar equally. A 60 dp height with a 30
    // dp corner radius gives fully rounded ends.
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, dp(60), 1f);
    lp.setMargins(dp(7), 0, dp(7), 0);
    b.setLayoutParams(lp);
    return b;
  }

  private View circle(final int sizeDp, int color) {
    View v = new View(this);
    GradientDrawable g = new GradientDrawable();
    g.setShape(GradientDrawable.OVAL);
    g.setColor(color);
    v.setBackground(g);
    v.setLayoutParams(new FrameLayout.LayoutParams(dp(sizeDp), dp(sizeDp), Gravity.CENTER));
    return v;
  }

  /** Pulzáló sziréna: kinövő, halványuló gyűrű + mag + ikon. */
  private View siren() {
    FrameLayout f = new FrameLayout(this);
    // ring is the animated circle at half-transparent white. glow is a fixed faint disc of the
    // same 120 dp size, added after ring so it draws above it.
    final View ring = circle(120, 0x80FFFFFF);
    View glow = circle(120, 0x26FFFFFF);
    ImageView icon = new ImageView(this);
    icon.setImageResource(R.drawable.ic_siren);
    icon.setLayoutParams(new FrameLayout.LayoutParams(dp(54), dp(54), Gravity.CENTER));
    f.addView(ring);
    f.addView(glow);
    f.addView(icon);

    pulse = ValueAnimator.ofFloat(0f, 1f);
    pulse.setDuration(1200);
    pulse.setRepeatCount(ValueAnimator.INFINITE);
    // t runs from 0 to 1 in each 1200 ms cycle: the ring grows from 1x to 1.66x while fading from
    // 0.6 to 0. At t = 0.5 it is 1.33x at 0.3 alpha.
    pulse.addUpdateListener(a -> {
      float t = (float) a.getAnimatedValue();
      ring.setScaleX(1f + 0.66f * t);
      ring.setScaleY(1f + 0.66f * t);
      ring.setAlpha(0.6f * (1f - t));
    });
    pulse.start();
    return f;
  }

  private void render(Intent intent) {
    // The old animator is stopped first, because siren() below assigns a new one to pulse and the
    // old one would keep running.
    if (pulse != null) pulse.cancel();

    incidentId = intent.getStringExtra(AlertNotifications.EXTRA_INCIDENT);
    // The ack request and its late answer keep this screen's incident, even after a newer alert.
    final String id = incidentId;
    String token = intent.getStringExtra(AlertNotifications.EXTRA_TOKEN);
    String number = intent.getStringExtra(AlertNotifications.EXTRA_NUMBER);
    boolean test = "1".equals(intent.getStringExtra(AlertNotifications.EXTRA_TEST));
    String title = intent.getStringExtra(AlertNotifications.EXTRA_TITLE);
    String service = intent.getStringExtra(AlertNotifications.EXTRA_SERVICE);
    String triggered = intent.getStringExtra(AlertNotifications.EXTRA_TRIGGERED);

    // ── Piros sugaras színátmenetes háttér ──
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setGravity(Gravity.CENTER_HORIZONTAL);
    root.setPadding(dp(24), dp(80), dp(24), dp(48));

    android.util.DisplayMetrics dm = getResources().getDisplayMetrics();
    GradientDrawable bg = new GradientDrawable();
    bg.setGradientType(GradientDrawable.RADIAL_GRADIENT);
    bg.setColors(new int[]{0xFFEF4444, 0xFFC52A2A, 0xFF991B1B});
    bg.setGradientCenter(0.5f, 0.30f);
    // The radius is 70% of the longer screen side, e.g. 1680 px on a 1080 x 2400 px screen.
    bg.setGradientRadius(Math.max(dm.widthPixels, dm.heightPixels) * 0.70f);
    root.setBackground(bg);

    // „Kritikus riasztás" banner
    TextView banner = text("🚨  " + Strings.get(this, "critical_banner"), 13, true, 255);
    banner.setLetterSpacing(0.14f);
    root.addView(banner);

    root.addView(siren(), new LinearLayout.LayoutParams(dp(200), dp(200)));

    // Incidens-cím — nagy betűvel
    TextView h = text(title != null ? title : Strings.get(this, "critical_fallback"),
        25, true, 255);
    h.setLineSpacing(0, 1.10f);
    root.addView(h);

    TextView sub = text((service == null ? "" : service)
        + (number == null || number.isEmpty() ? "" : "  ·  #" + number), 15, false, 217);
    sub.setPadding(0, dp(12), 0, 0);
    root.addView(sub);

    if (triggered != null && !triggered.isEmpty()) {
      TextView tr = text(Strings.get(this, "triggered") + ": " + triggered, 14, false, 180);
      tr.setPadding(0, dp(4), 0, 0);
      root.addView(tr);
    }

    // A zero-height view with weight 1 takes the free space and pushes the footer and buttons to
    // the bottom.
    root.addView(new View(this), new LinearLayout.LayoutParams(1, 0, 1f));

    // Stays empty until an acknowledge fails, then shows the reason.
    TextView footer = text("", 14, false, 230);
    footer.setPadding(0, 0, 0, dp(12));
    root.addView(footer);

    // Gombok: áttetsző Open + fehér Acknowledge
    LinearLayout bar = new LinearLayout(this);
    bar.setOrientation(LinearLayout.HORIZONTAL);
    Button open = button(Strings.get(this, "open"), 0x33FFFFFF, 0xFFFFFFFF);
    Button ack = button(Strings.get(this, "acknowledge"), 0xFFFFFFFF, 0xFFB42318);
    bar.addView(open);
    bar.addView(ack);
    root.addView(bar, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    setContentView(root);

    // ── Viselkedés ─────────────────────────────────────────────────────────

    open.setOnClickListener(v -> {
      // Clears the alarm for the shown incident before opening it in MainActivity.
      AlertNotifications.clear(this, incidentId);
      startActivity(new Intent(this, MainActivity.class)
          .putExtra(AlertNotifications.EXTRA_INCIDENT, incidentId)
          .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK));
      finish();
    });

    ack.setOnClickListener(v -> {
      // The sound stops at the tap, before the server answers, and the disabled button blocks a
      // second request.
      AlarmService.stop(incidentId);
      ack.setEnabled(false);
      ack.setText(Strings.get(this, "acknowledging"));

      // Tesztincidensnél nincs szerverhívás: csak takarítás és zárás.
      if (test) {
        AlertNotifications.clear(this, incidentId);
        finish();
        return;
      }

      Handler handler = new Handler(Looper.getMainLooper());
      // The network call runs on a worker thread; any exception, including not being signed in,
      // becomes code -1.
      new Thread(() -> {
        int st;
        try {
          st = ApiClient.acknowledge(getApplicationContext(), id, token,
              "push_action");
        } catch (Exception e) {
          st = -1;
        }
        final int code = st;
        handler.post(() -> {
          // 2xx counts as acknowledged and 409 as already resolved. Both clear the alarm by id,
          // the incident this screen was built for.
          if ((code >= 200 && code < 300) || code == 409) {
            AlertNotifications.clear(this, id);
            ack.setText(Strings.get(this, code == 409 ? "already_resolved" : "acknowledged_ok"));
            // The 900 ms delay keeps the result text visible before closing; a newer alert stays.
            handler.postDelayed(() -> {
              if (id.equals(incidentId)) finish();
            }, 900);
          } else {
            // Hiba: a gomb újra használható, a lábléc mutatja az okot.
            ack.setEnabled(true);
            ack.setText(Strings.get(this, "retry"));
            // -1 means no response at all; any other status is shown with its code in the message.
            footer.setText(code == -1
                ? Strings.get(this, "no_connection")
                : Strings.get(this, "ack_failed_http", code));
          }
        });
      }).start();
    });
  }
}
