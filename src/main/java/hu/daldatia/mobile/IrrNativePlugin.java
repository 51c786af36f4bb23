package hu.daldatia.mobile;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/** Híd a webapp és a natív riasztási réteg között. */
@CapacitorPlugin(name = "IrrNative")
public class IrrNativePlugin extends Plugin {
    /** A betöltött plugin; a MainActivity ezen át adja tovább a megnyitandó incidenst. */
    static volatile IrrNativePlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /** Értesíti a webappot, hogy nyissa meg az incidenst. */
    void emitOpenIncident(String incidentId) {
        JSObject data = new JSObject();
        data.put("incidentId", incidentId);
        notifyListeners("openIncident", data, true);
    }

    /** Az indító intenttel érkezett incidensId (egyszer), vagy üres válasz. */
    @PluginMethod
    public void consumeLaunchIncident(PluginCall call) {
        JSObject result = new JSObject();
        String incidentId = MainActivity.consumeLaunchIncident();
        if (incidentId != null) result.put("incidentId", incidentId);
        call.resolve(result);
    }

    /** Bejelentkezési adatok a webappból; a null érték törli a kulcsot (kijelentkezés). */
    @PluginMethod
    public void configure(PluginCall call) {
        for (String name : new String[]{"serverUrl", "deviceId", "authToken", "lang"}) {
            if (call.getData().has(name)) {
                IrrConfig.putString(getContext(), "native." + name, call.getString(name));
            }
        }
        call.resolve();
    }
}
