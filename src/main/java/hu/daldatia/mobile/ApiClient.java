/*
 * Sends small JSON POST requests from native code to the server whose base URL IrrConfig holds.
 * postJson does a single HTTP exchange. acknowledge, receipt and uploadPushToken build the URL and
 * body from the stored device id and auth token, then call it. Every call blocks and does network
 * I/O, which Android rejects on the main thread.
 */
package hu.daldatia.mobile;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Szerver-hívások a natív rétegből (háttér-ACK, kézbesítési visszajelzés).
 *
 * Bearer eszköz-hitelesítés ÉS/VAGY riasztáshoz kötött X-IRR-Action-Token,
 * szimpla HttpURLConnection-nel.
 */
public final class ApiClient {
  private ApiClient() {}

  /** Szinkron JSON POST; az HTTP-státuszkódot adja vissza (hiba → kivétel). */
  public static int postJson(String url, JSONObject body, String bearerToken, String actionToken)
      throws IOException {
    // Connect timeout is 8 s and read timeout 10 s. setDoOutput must be set before the request
    // body is written.
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    try {
      c.setRequestMethod("POST");
      c.setConnectTimeout(8000);
      c.setReadTimeout(10000);
      c.setDoOutput(true);
      c.setRequestProperty("Content-Type", "application/json");
      // Each auth header is sent only when its token is non-null, so a call can carry the bearer
      // token, the action token, both or neither.
      if (bearerToken != null) {
        c.setRequestProperty("Authorization", "Bearer " + bearerToken);
      }
      if (actionToken != null) {
        c.setRequestProperty("X-IRR-Action-Token", actionToken);
      }
      byte[] data = body.toString().getBytes(StandardCharsets.UTF_8);
      try (OutputStream os = c.getOutputStream()) {
        os.write(data);
      }
      // getResponseCode returns error statuses such as 404 or 409 as plain numbers; only
      // connection or I/O failures throw. The finally block disconnects in both cases.
      return c.getResponseCode();
    } finally {
      c.disconnect();
    }
  }

  /**
   * Incidens elfogadása háttérből.
   * Egy gyors újrapróbálkozás hálózati hiba esetén. A HTTP-státuszkódot adja
   * vissza; hálózati hibánál vagy bejelentkezés hiányában kivételt dob.
   */
  public static int acknowledge(Context ctx, String incidentId, String actionToken, String channel)
      throws Exception {
    String base = IrrConfig.serverUrl(ctx);
    // With no base URL the device counts as not signed in, and the exception goes to the caller.
    if (base == null) throw new IllegalStateException("Not signed in");
    JSONObject body = new JSONObject();
    body.put("channel", channel);
    body.put("deviceId", IrrConfig.getString(ctx, "native.deviceId"));
    String url = base + "/v1/incidents/" + incidentId + "/acknowledge";
    String token = IrrConfig.getString(ctx, "native.authToken");
    try {
      // Only IOException triggers the retry, after 1.5 s. An HTTP error status is returned without
      // a retry, and a second failure propagates.
      return postJson(url, body, token, actionToken);
    } catch (IOException first) {
      // Egy hálózati hiba után egyszer újrapróbáljuk.
      Thread.sleep(1500);
      return postJson(url, body, token, actionToken);
    }
  }

  /** Kézbesítési visszaigazolás – best effort, sosem dob hibát. */
  public static void receipt(Context ctx, String notificationId, String actionToken) {
    String base = IrrConfig.serverUrl(ctx);
    // A missing base URL, notification id or action token ends the call with nothing sent; any
    // later failure is swallowed.
    if (base == null || notificationId == null || actionToken == null) return;
    try {
      JSONObject body = new JSONObject();
      body.put("deviceId", IrrConfig.getString(ctx, "native.deviceId"));
      postJson(base + "/v1/notifications/" + notificationId + "/receipts",
          body, null, actionToken);
    } catch (Exception ignored) {}
  }

  /** Push-token szinkron a szerverrel. */
  public static void uploadPushToken(Context ctx, String token) {
    // Skipped when IrrConfig reports the app as not configured. Errors are swallowed, so a token
    // upload never throws.
    if (!IrrConfig.isConfigured(ctx)) return;
    try {
      JSONObject body = new JSONObject();
      body.put("token", token);
      String id = IrrConfig.getString(ctx, "native.deviceId");
      String base = IrrConfig.serverUrl(ctx);
      postJson(base + "/v1/devices/" + id + "/push-token", body,
          IrrConfig.getString(ctx, "native.authToken"), null);
    } catch (Exception ignored) {}
  }
}
