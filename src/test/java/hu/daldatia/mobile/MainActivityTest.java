/*
 * Tests MainActivity with the Capacitor bridge under Robolectric: the IrrNative plugin is
 * registered and exposed through its static instance, the foreground flag follows pause and
 * resume, an incident in the launch intent stops its alarm and is handed to the web app once, a
 * new intent while the plugin lives becomes an openIncident event, and configure stores or removes
 * sign-in keys.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BridgeHost.ShadowServiceWorkerController.class)
public class MainActivityTest {
    @Test
    public void launchBringsUpTheBridgeWithThePluginAndTracksForeground() {
        ActivityController<MainActivity> controller = BridgeHost.launch(new Intent());
        MainActivity activity = controller.get();
        assertNotNull(activity.getBridge());
        assertNotNull(activity.getBridge().getPlugin("IrrNative"));
        // load() stores the plugin in the static instance, which must be the same object the
        // bridge created.
        assertSame(activity.getBridge().getPlugin("IrrNative").getInstance(), IrrNativePlugin.instance);
        assertTrue(MainActivity.inForeground);
        controller.pause();
        assertFalse(MainActivity.inForeground);
        controller.resume();
        assertTrue(MainActivity.inForeground);
    }

    @Test
    public void launchIncidentIsHeldForTheWebAppOnceAndStopsItsAlarm() {
        Pushes.ring("42");
        assertTrue(Pushes.vibrating());
        MainActivity activity = BridgeHost.launch(new Intent().putExtra("incidentId", "42")).get();
        // Settling runs the plugin thread and the main looper, so the stop of incident 42's alarm
        // has taken effect before the check.
        BridgeHost.settle(activity);
        assertFalse(Pushes.vibrating());
        String first = BridgeHost.call(activity, "consumeLaunchIncident", "{}");
        assertTrue(first, first.contains("\"data\":{\"incidentId\":\"42\"}"));
        String second = BridgeHost.call(activity, "consumeLaunchIncident", "{}");
        // The second call finds nothing, because the launch incident is handed out only once.
        assertTrue(second, second.contains("\"data\":{}"));
    }

    @Test
    public void newIntentWhileThePluginLivesSendsOpenIncidentAndStopsItsAlarm() {
        ActivityController<MainActivity> controller = BridgeHost.launch(new Intent());
        MainActivity activity = controller.get();
        // The web app's listener is registered first; its callback id is the method name, which
        // the emitted script is matched on below.
        BridgeHost.call(activity, "addListener", "{\"eventName\":\"openIncident\"}");
        Pushes.ring("43");
        controller.newIntent(new Intent().putExtra("incidentId", "43"));
        String js = BridgeHost.settle(activity);
        assertFalse(Pushes.vibrating());
        assertTrue(js, js.contains("\"callbackId\":\"addListener\"") && js.contains("\"incidentId\":\"43\""));
        // With a live plugin the incident goes out as an event and is not held for
        // consumeLaunchIncident.
        assertNull(MainActivity.consumeLaunchIncident());
    }

    @Test
    public void configureFromTheWebAppStoresAndRemovesSignInData() {
        MainActivity activity = BridgeHost.launch(new Intent()).get();
        Context ctx = activity.getApplicationContext();
        BridgeHost.call(activity, "configure", "{\"serverUrl\":\"http://127.0.0.1:8080\","
                + "\"deviceId\":\"dev-1\",\"authToken\":\"tok\",\"lang\":\"en\"}");
        assertEquals("http://127.0.0.1:8080", IrrConfig.serverUrl(ctx));
        assertEquals("dev-1", IrrConfig.getString(ctx, "native.deviceId"));
        // Strings.LANG must be the key that configure writes lang to.
        assertEquals("en", IrrConfig.getString(ctx, Strings.LANG));
        assertTrue(IrrConfig.isConfigured(ctx));

        // Only keys present in the options are touched: a null value removes authToken, the absent
        // keys keep their values, and isConfigured turns false.
        BridgeHost.call(activity, "configure", "{\"authToken\":null}");
        assertNull(IrrConfig.getString(ctx, "native.authToken"));
        assertEquals("dev-1", IrrConfig.getString(ctx, "native.deviceId"));
        assertFalse(IrrConfig.isConfigured(ctx));
    }
}
