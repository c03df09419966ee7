/*
 * Tests ApiClient against a local BuyerBackend started for each test, with "buyer-1" synced in
 * setup. Each call goes through call, which blocks on a latch until either callback fires, and the
 * checks read the echoed request from the answer or the backend's request log through last. The
 * tests cover the headers and bodies the client builds, query encoding, checks that fail before
 * anything is sent, and error codes from the backend, a dead connection and a truncated reply.
 */
package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import backend.BuyerBackend;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ApiClientTest {
    private BuyerBackend backend;

    @Before
    public void startBackend() throws Exception {
        backend = new BuyerBackend().start();
        // buyerToken is static and shared across tests, so it is cleared first; the local-check
        // test relies on it being null.
        ApiClient.buyerToken = null;
        // The backend answers buyer_not_synced for a token it never synced, as the "stranger" call
        // shows, so "buyer-1" is synced before any test uses it.
        call(cb -> ApiClient.syncBuyerAuth("buyer-1", cb));
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    @Test
    public void postsCarryTheClientHeadersTheTokenAndTheBuiltBody() throws Exception {
        JSONObject order = new JSONObject().put("items", new JSONArray().put(new JSONObject().put("sku", "latte")));
        // With a null request id and no coupon in the order, the body gets empty strings, a zero
        // quoted fee and no coupon_id key.
        JSONObject echo = call(cb -> ApiClient.createOnlineOrder("buyer-1", 13.7, 100.5, "Soi 1", "promptpay", null, order, cb)).data;
        BuyerBackend.Request request = last();
        assertEquals("POST /api/buyer/orders", request.method + " " + request.pathAndQuery);
        assertEquals("Bearer buyer-1", request.authorization);
        assertEquals("buyer 64 0.12.2", request.app + " " + request.versionCode + " " + request.versionName);
        JSONObject body = echo.getJSONObject("body");
        assertEquals("", body.getString("client_request_id"));
        assertEquals("", body.getString("customer_phone"));
        assertEquals(0.0, body.getDouble("delivery_fee_quoted"), 0.0);
        assertFalse(body.has("coupon_id"));
        // A coupon_id put in the order JSON is copied into the request body.
        order.put("coupon_id", 7);
        assertEquals(7, call(cb -> ApiClient.createOnlineOrder("buyer-1", 13.7, 100.5, "Soi 1", "promptpay", "r-1", order, cb))
            .data.getJSONObject("body").getInt("coupon_id"));

        // With the null argument the quote body carries no coupon_id.
        assertFalse(call(cb -> ApiClient.quoteOrder("buyer-1", 13.7, 100.5, "Soi 1", null, new JSONArray(), 0, cb))
            .data.getJSONObject("body").has("coupon_id"));
        assertEquals("{\"verification_id\":5}",
            call(cb -> ApiClient.deleteAccount("buyer-1", 5, cb)).data.getJSONObject("body").toString());
        assertEquals("{\"reauth_access_token\":\"fresh\"}",
            call(cb -> ApiClient.deleteAccountWithReauthentication("buyer-1", "fresh", cb)).data.getJSONObject("body").toString());
    }

    @Test
    public void getEncodesItsQueryAndMenuPostsOnlyWithBothCoordinates() throws Exception {
        // "A B&C" is sent as A+B%26C: the space becomes + and & becomes %26, so the backend
        // decodes one order_code and not two parameters.
        JSONObject echo = call(cb -> ApiClient.fetchOrderStatus("buyer-1", "A B&C", cb)).data;
        assertEquals("/api/buyer/orders/status?order_code=A+B%26C", last().pathAndQuery);
        assertEquals("A B&C", echo.getJSONObject("query").getString("order_code"));

        // With both coordinates the menu is a POST with lat and lng in the body; with either one
        // null it is a GET, sent without an Authorization header.
        JSONObject menu = call(cb -> ApiClient.fetchMenu(13.7, 100.5, cb)).data;
        assertEquals("POST", menu.getString("method"));
        assertEquals(100.5, menu.getJSONObject("body").getDouble("lng"), 0.0);
        assertEquals("GET", call(cb -> ApiClient.fetchMenu(13.7, null, cb)).data.getString("method"));
        assertNull(last().authorization);
    }

    @Test
    public void localChecksFailWithoutSendingAnything() throws Exception {
        // The request count is taken first, so the final check proves none of these calls reached
        // the backend.
        int before = backend.requests().size();
        assertEquals("not_logged_in", call(cb -> ApiClient.registerPushToken("fcm", cb)).error);
        assertEquals("not_logged_in", call(cb -> ApiClient.fetchContactMessages(3, cb)).error);
        assertEquals("not_logged_in", call(cb -> ApiClient.requestPhoneOtp("0812345678", cb)).error);
        // An empty token counts as signed out, just as null does.
        ApiClient.buyerToken = "";
        assertEquals("not_logged_in", call(cb -> ApiClient.fetchNearbySellers(13.7, 100.5, 2.0, cb)).error);
        assertEquals("not_logged_in", call(cb -> ApiClient.logout("", cb)).error);
        assertEquals(before, backend.requests().size());
    }

    @Test
    public void failuresReachTheCallbackAsErrorCodes() throws Exception {
        // Errors the backend returns reach onFailure as its own codes.
        assertEquals("buyer_not_synced", call(cb -> ApiClient.fetchBuyerPoints("stranger", cb)).error);
        assertEquals("access_token_required", call(cb -> ApiClient.fetchContacts(null, cb)).error);
        ApiClient.buyerToken = "buyer-1";
        assertEquals("fcm_token_required", call(cb -> ApiClient.registerPushToken("", cb)).error);
        // With the backend stopped the connection fails, which the client reports as
        // network_error.
        backend.stop();
        assertEquals("network_error", call(cb -> ApiClient.fetchRewards(cb)).error);
        URL url = new URL(ApiClient.BASE_URL);
        // A server on the same host and port sends an HTTP 200 whose body is JSON cut off
        // mid-object with a matching length, so reading succeeds but parsing fails, and that is
        // reported as network_error too.
        HttpServer truncating = HttpServer.create(new InetSocketAddress(url.getHost(), url.getPort()), 0);
        truncating.createContext("/", exchange -> {
            byte[] cut = "{\"points\": 12".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, cut.length);
            exchange.getResponseBody().write(cut);
            exchange.close();
        });
        truncating.start();
        assertEquals("network_error", call(cb -> ApiClient.fetchBuyerPoints("buyer-1", cb)).error);
        truncating.stop(0);
        // Restarted so that the @After stop finds a running backend.
        backend.start();
    }

    private BuyerBackend.Request last() {
        List<BuyerBackend.Request> requests = backend.requests();
        return requests.get(requests.size() - 1);
    }

    /**
     * Holds the outcome of one call: exactly one of data or error is set, by whichever callback
     * ran.
     */
    static final class Result {
        JSONObject data;
        String error;
    }

    static Result call(Consumer<ApiClient.Callback> request) throws InterruptedException {
        Result result = new Result();
        CountDownLatch done = new CountDownLatch(1);
        request.accept(new ApiClient.Callback() {
            @Override
            public void onSuccess(JSONObject data) {
                result.data = data;
                done.countDown();
            }

            @Override
            public void onFailure(String error) {
                result.error = error;
                done.countDown();
            }
        });
        // Fails the test if neither callback runs within 10 seconds.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result;
    }
}
