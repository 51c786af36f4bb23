package hu.daldatia.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /** Igaz, amíg az activity előtérben van. */
    static volatile boolean inForeground;

    /**
     * Az indító intenttel érkező incidensId, amíg a plugin át nem veszi
     * (consumeLaunchIncident).
     */
    private static String launchIncident;

    /** Az indító intenttel érkező, még fel nem fogyasztott incidensId. */
    static synchronized String consumeLaunchIncident() {
        // Reading and clearing under the class lock hands each pending id out at most once.
        String id = launchIncident;
        launchIncident = null;
        return id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Capacitor only picks up plugins that are registered before super.onCreate builds the
        // bridge.
        registerPlugin(IrrNativePlugin.class);
        // Read before super.onCreate: the bridge's load() passes the launch intent to onNewIntent,
        // which would otherwise take the id as an event before the web app is there to get it.
        String incidentId = incidentFrom(getIntent());
        super.onCreate(savedInstanceState);
        // A riasztóhang automatikus lejátszásához a WebView-ban nem
        // szükséges user-gesture.
        if (getBridge() != null) {
            getBridge().getWebView().getSettings().setMediaPlaybackRequiresUserGesture(false);
        }
        // A launch without the extra leaves any id that is already waiting untouched.
        if (incidentId != null) launchIncident = incidentId;
    }

    @Override
    public void onResume() {
        super.onResume();
        inForeground = true;
    }

    @Override
    public void onPause() {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Later getIntent calls then see this intent rather than the one that started the
        // activity.
        setIntent(intent);
        String incidentId = incidentFrom(intent);
        if (incidentId == null) return;
        if (IrrNativePlugin.instance != null) {
            // A plugin már él — azonnal továbbadjuk.
            IrrNativePlugin.instance.emitOpenIncident(incidentId);
        } else {
            // A plugin még nem érhető el; később a consumeLaunchIncident adja át.
            launchIncident = incidentId;
        }
    }

    /**
     * Az incidentId extra kiolvasása az intentből; ha van, az extrát
     * eltávolítja és az adott incidens riasztását leállítja.
     */
    private static String incidentFrom(Intent intent) {
        if (intent == null) return null;
        String id = intent.getStringExtra("incidentId");
        if (id != null) {
            // With the extra removed, a second read of the same Intent returns null, so the alarm
            // is not stopped twice and the incident is not opened twice.
            intent.removeExtra("incidentId");
            // A koppintásra a sziréna is megáll.
            AlarmService.stop(id);
        }
        return id;
    }
}
