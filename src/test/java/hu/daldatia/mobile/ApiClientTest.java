/*
 * Tests ApiClient against local HTTP servers: receipts sent only for pushes that carry one, push
 * tokens uploaded only once signed in, one retry of an acknowledgement after an I/O error, the
 * Authorization and action-token headers set only when given, and the error raised when no server
 * URL is stored.
 */
package hu.daldatia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    @Rule
    public final Pushes.StandIn standIn = new Pushes.StandIn();

    @Test
    public void pushWithReceiptDataSendsOneReceipt() throws Exception {
        Pushes.signIn(standIn.server, "auth");
        // The info push has a notificationId but no actionToken, and the assertions below show it
        // sends no receipt.
        Pushes.push("incidentId", "41", "priority", "P3", "notificationId", "n-41", "actionToken", "act");
        Pushes.push("kind", "shift_changed", "data", "{}", "notificationId", "n-42");
        assertEquals(List.of("dev-1"), standIn.server.receipts.get("n-41"));
        assertEquals(1, standIn.server.receipts.size());
    }

    @Test
    public void newPushTokenIsUploadedOnceSignedIn() throws Exception {
        IrrMessagingService service = Robolectric.buildService(IrrMessagingService.class).create().get();
        // Before sign-in nothing is uploaded; after it the token is stored under the device id.
        service.onNewToken("token-1");
        assertTrue(standIn.server.pushTokens.isEmpty());
        Pushes.signIn(standIn.server, "auth");
        service.onNewToken("token-2");
        assertEquals("token-2", standIn.server.pushTokens.get("dev-1"));
    }

    /** A small handler of the test's own: it records the headers and drops the first connection if asked. */
    private static HttpServer handler(List<Headers> seen, boolean dropFirst) throws Exception {
        // Binding to port 0 on loopback takes any free port, read back later from getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            seen.add(exchange.getRequestHeaders());
            // On the first request with dropFirst set the exchange is closed without a response,
            // so the client gets an I/O error on that connection; otherwise 204 with length -1
            // sends no response body.
            if (dropFirst && seen.size() == 1) {
                exchange.close();
                return;
            }
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        http.start();
        return http;
    }

    @Test
    public void acknowledgeRetriesOnceAfterAnIoError() throws Exception {
        List<Headers> seen = new CopyOnWriteArrayList<>();
        HttpServer http = handler(seen, true);
        try {
            // Only the server URL is stored here, with no device id or token; the acknowledgement
            // still gets 204, on its second request.
            IrrConfig.putString(Pushes.app(), "native.serverUrl", "http://127.0.0.1:" + http.getAddress().getPort());
            assertEquals(204, ApiClient.acknowledge(Pushes.app(), "51", "act", "push_action"));
            assertEquals(2, seen.size());
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void tokenHeadersAreSentOnlyWhenSet() throws Exception {
        List<Headers> seen = new CopyOnWriteArrayList<>();
        HttpServer http = handler(seen, false);
        try {
            String url = "http://127.0.0.1:" + http.getAddress().getPort() + "/x";
            // The third argument is the bearer token and the fourth the action token; each header
            // is sent only when its value is non-null.
            ApiClient.postJson(url, new JSONObject(), null, "act");
            ApiClient.postJson(url, new JSONObject(), "auth", null);
            assertNull(seen.get(0).getFirst("Authorization"));
            assertEquals("act", seen.get(0).getFirst("X-IRR-Action-Token"));
            assertEquals("Bearer auth", seen.get(1).getFirst("Authorization"));
            assertNull(seen.get(1).getFirst("X-IRR-Action-Token"));
        } finally {
            http.stop(0);
        }
    }

    @Test
    public void acknowledgeWithoutServerUrlIsNotSignedIn() throws Exception {
        try {
            // This test never signs in, so no server URL is stored; fail() is reached only if
            // acknowledge returns instead of throwing.
            ApiClient.acknowledge(Pushes.app(), "52", "act", "push_action");
            fail();
        } catch (IllegalStateException e) {
            assertEquals("Not signed in", e.getMessage());
        }
    }
}
