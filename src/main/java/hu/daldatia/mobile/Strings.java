/*
 * Supplies native UI text in Hungarian and English, keyed by short string ids. A static block
 * fills one map with both translations of each key once, when the class loads. Each call to get
 * reads the language setting through IrrConfig, picks the matching translation and formats it with
 * any arguments. English is chosen only when the stored value is exactly "en"; any other value,
 * including none, gives Hungarian.
 */
package hu.daldatia.mobile;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Natív felületi szövegek (hu / en). Angol, ha a native.lang értéke "en",
 * minden más esetben magyar.
 */
public final class Strings {
    public static final String LANG = "native.lang";

    /**
     * Each array holds the Hungarian text at index 0 and the English text at index 1; only put
     * writes it, and put is called only from the static block.
     */
    private static final Map<String, String[]> TEXTS = new HashMap<>();

    /**
     * A repeated key would silently replace the earlier pair.
     */
    private static void put(String key, String hu, String en) {
        TEXTS.put(key, new String[]{hu, en});
    }

    static {
        put("critical_incident", "KRITIKUS INCIDENS", "CRITICAL INCIDENT");
        put("incident", "Incidens", "Incident");
        put("triggered", "Riasztás", "Triggered");
        put("not_acknowledged", "nincs nyugtázva", "not acknowledged");
        put("acknowledge", "Nyugtázás", "Acknowledge");
        put("open_incident", "Incidens megnyitása", "Open incident");
        put("open", "Megnyitás", "Open");
        put("acknowledging", "Nyugtázás…", "Acknowledging…");
        put("acknowledged_ok", "Nyugtázva ✓", "Acknowledged ✓");
        put("already_resolved", "Már lezárva", "Already resolved");
        put("retry", "Újra", "Retry");
        put("no_connection", "Nincs kapcsolat az IRR szerverrel", "No connection to the IRR server");
        // Templates with %s expect get to receive one argument per placeholder, such as the HTTP
        // status code here.
        put("ack_failed_http", "A nyugtázás sikertelen (HTTP %s)", "Acknowledge failed (HTTP %s)");
        put("incident_acked", "#%s incidens nyugtázva ✓", "Incident #%s acknowledged ✓");
        put("incident_resolved_already", "#%s incidens már le van zárva", "Incident #%s is already resolved");
        put("ack_failed_open", "A nyugtázás sikertelen (HTTP %s) – nyisd meg az IRR-t", "Acknowledge failed (HTTP %s) – open IRR");
        put("ack_failed_offline", "A nyugtázás sikertelen – nincs kapcsolat. Nyisd meg az IRR-t az újrapróbáláshoz.", "Acknowledge failed – no connection. Open IRR to retry.");
        put("test_acked", "Tesztriasztás nyugtázva ✓", "Test alert acknowledged ✓");
        put("test_title", "Teszt kritikus riasztás", "Test critical alert");
        put("critical_banner", "P1 KRITIKUS INCIDENS", "P1 CRITICAL INCIDENT");
        put("critical_fallback", "Kritikus incidens", "Critical incident");
        put("ch_critical", "Kritikus incidensek (P1)", "Critical incidents (P1)");
        put("ch_critical_desc", "P1 / kritikus incidensek. Riasztóhanggal szól, amíg nem nyugtázod.", "P1 / critical incidents. Rings with an alarm sound until acknowledged.");
        put("ch_high", "Magas sürgősségű incidensek", "High urgency incidents");
        put("ch_high_desc", "P2 és magas sürgősségű incidensek.", "P2 and high-urgency incidents.");
        put("ch_low", "Alacsony sürgősségű incidensek", "Low urgency incidents");
        put("ch_low_desc", "P3 / P4 incidensek.", "P3 / P4 incidents.");
        put("ch_info", "Visszaigazolások", "Confirmations");
        put("ch_info_desc", "Nyugtázási visszaigazolások és állapotüzenetek.", "Acknowledgement confirmations and status messages.");
        put("unlock_title", "IRR feloldása", "Unlock IRR");
        put("cancel", "Mégse", "Cancel");
        put("info_title", "IRR", "IRR");
        put("replacement_title", "Helyettesítési kérés", "Replacement request");
        // Takes three arguments, filled in the order they are passed to get.
        put("replacement_body", "%s helyettest kér: %s, %s-tól", "%s asks for cover: %s from %s");
    }

    private Strings() {}

    /**
     * A missing setting makes equals see null and return false, so Hungarian is the default.
     */
    public static boolean english(Context context) {
        return "en".equals(IrrConfig.getString(context, LANG));
    }

    public static String get(Context context, String key, Object... args) {
        String[] pair = TEXTS.get(key);
        // An unknown key comes back unchanged, so a typo like "opne" shows up on screen as "opne".
        if (pair == null) return key;
        String text = english(context) ? pair[1] : pair[0];
        // With no arguments the text skips formatting, so get(ctx, "ack_failed_http") returns the
        // raw "%s". In English, get(ctx, "incident_acked", 42) gives "Incident #42 acknowledged
        // ✓".
        return args.length == 0 ? text : String.format(text, args);
    }
}
