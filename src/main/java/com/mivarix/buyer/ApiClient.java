/*
 * Wraps the buyer backend's HTTP JSON API in static fire-and-forget calls. Each public method
 * builds its request on a new background thread, sends it through the shared get or post helpers,
 * and reports the outcome to a Callback on that same thread. Both helpers add the client headers
 * and a Bearer token when one is given, then hand the connection to readResponse. readResponse
 * turns a 2xx body into a JSONObject and any other status into an ApiException carrying the
 * server's error code. Some calls take the token as a parameter, while others read the shared
 * buyerToken field at call time.
 */
package com.mivarix.buyer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static-only holder: the private constructor stops instantiation. Each request runs on its own
 * unpooled Thread, so calls made back to back may complete, and call back, in any order.
 */
final class ApiClient {
    /**
     * Read once when the class loads, so setting the buyer.api.base_url system property later has
     * no effect. Paths passed to get and post start with a slash and are appended directly, so the
     * value must not end with a slash.
     */
    static final String BASE_URL = System.getProperty("buyer.api.base_url", "https://api.buyer-service.example");
    static final String APP_KIND = "buyer";
    /**
     * Shared session token, volatile so a value written on one thread is seen by others. Methods
     * that use it copy it into a local before starting their thread, so a request keeps the token
     * current at call time even if the field changes or is cleared mid-flight. This class only
     * reads it.
     */
    static volatile String buyerToken = null;

    private ApiClient() {
    }

    /**
     * Called by both get and post, so every request carries the same app kind and version headers.
     * The version code here and the version_code query in fetchCompatibility are both 64 and have
     * to be changed together.
     */
    private static void applyClientHeaders(HttpURLConnection conn) {
        conn.setRequestProperty("X-SIXTYSIP-App", APP_KIND);
        conn.setRequestProperty("X-SIXTYSIP-Version-Code", String.valueOf(64));
        conn.setRequestProperty("X-SIXTYSIP-Version-Name", "0.12.2");
    }

    /**
     * Unauthenticated GET whose query repeats the app kind and version code. The result goes to
     * onSuccess as parsed, with no check of its fields.
     */
    static void fetchCompatibility(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/client-compatibility?app=buyer&version_code=64");
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    // ApiException must be caught before the general Exception, so that server
                    // error codes and locally raised not_logged_in codes reach the callback
                    // intact.
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    // Everything else is collapsed into network_error, so the caller cannot tell
                    // these apart. That includes an IOException from a timeout, an unreachable
                    // host or an unreadable 2xx body, and a runtime exception from the JSON
                    // library.
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts an empty JSON object with the given access token as the Bearer credential. There is no
     * null check here: a null token simply sends the request without an Authorization header.
     */
    static void syncBuyerAuth(final String supabaseAccessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = post("/api/buyer/auth/sync", new JSONObject(), supabaseAccessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Fails fast with not_logged_in for a null or empty token, without opening a connection;
     * otherwise posts an empty body. It does not clear buyerToken.
     */
    static void logout(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (accessToken == null || accessToken.isEmpty()) throw new ApiException(401, "not_logged_in");
                    JSONObject result = post("/api/buyer/logout", new JSONObject(), accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Chooses the request by whether both coordinates are present. With lat 13.75 and lng 100.5 it
     * POSTs {"lat":13.75,"lng":100.5}. If either is null, say lat 13.75 with lng null, it falls
     * back to a plain GET of the same path. Neither form sends a token.
     */
    static void fetchMenu(final Double lat, final Double lng, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (lat != null && lng != null) {
                        JSONObject body = new JSONObject();
                        body.put("lat", lat);
                        body.put("lng", lng);
                        JSONObject result = post("/api/buyer/menu", body, null);
                        if (cb != null) cb.onSuccess(result);
                    } else {
                        JSONObject result = get("/api/buyer/menu");
                        if (cb != null) cb.onSuccess(result);
                    }
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Unauthenticated GET: passing null as the token means no Authorization header is set.
     */
    private static JSONObject get(String path) throws IOException, ApiException {
        return get(path, null);
    }

    /**
     * Opens a fresh connection per call, waiting up to 10 seconds to connect and 45 seconds per
     * read. The path is concatenated raw, so callers must encode any query values themselves, as
     * fetchOrderStatus does.
     */
    private static JSONObject get(String path, String token) throws IOException, ApiException {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(45000);
            applyClientHeaders(conn);
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            return readResponse(conn);
        } finally {
            // Runs even when readResponse throws, so the connection is released on both success
            // and failure.
            conn.disconnect();
        }
    }

    /**
     * Snapshots buyerToken on the caller's thread. A null snapshot fails with not_logged_in before
     * any network use, while an empty string is not rejected here. The push token goes into the
     * body as given.
     */
    static void registerPushToken(final String fcmToken, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("fcm_token", fcmToken);
                    JSONObject result = post("/api/buyer/push-token", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Authenticated GET using the caller-supplied token rather than buyerToken; a null token sends
     * no Authorization header.
     */
    static void fetchMessagePreferences(final String token, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/message-preferences", token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Sends all seven preference and consent fields in one POST to the same path that
     * fetchMessagePreferences reads with GET. The body always carries the complete set, never a
     * partial change.
     */
    static void updateMessagePreferences(
        final String token,
        final boolean marketingSms,
        final boolean marketingPush,
        final String consentSource,
        final String consentVersion,
        final String appVersion,
        final String language,
        final String notificationPermission,
        final Callback cb
    ) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("marketing_sms", marketingSms);
                    body.put("marketing_push", marketingPush);
                    body.put("consent_source", consentSource);
                    body.put("consent_version", consentVersion);
                    body.put("app_version", appVersion);
                    body.put("language", language);
                    body.put("notification_permission", notificationPermission);
                    JSONObject result = post("/api/buyer/message-preferences", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * cb must be non-null here, because it is called without the null check that most other
     * methods use.
     */
    static void updateProfile(final String token, final String displayName, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("display_name", displayName);
                    JSONObject result = post("/api/buyer/profile", body, token);
                    cb.onSuccess(result);
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Deletion confirmed by a phone verification. Only a positive verificationId is sent, so
     * passing 0 or a negative number posts a body without it.
     */
    static void deleteAccount(final String token, final int verificationId, final Callback cb) {
        deleteAccount(token, verificationId, null, cb);
    }

    /**
     * Deletion confirmed by a fresh access token instead. verificationId is fixed at 0, so only
     * reauth_access_token can go in the body.
     */
    static void deleteAccountWithReauthentication(final String token, final String reauthToken, final Callback cb) {
        deleteAccount(token, 0, reauthToken, cb);
    }

    /**
     * Builds the body from whichever proofs are present. deleteAccount(token, 42, cb) sends
     * {"verification_id":42}, deleteAccountWithReauthentication(token, "r", cb) sends
     * {"reauth_access_token":"r"}, and with neither it posts {}. token authorises the request and
     * is separate from reauthToken.
     */
    private static void deleteAccount(final String token, final int verificationId, final String reauthToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    if (verificationId > 0) body.put("verification_id", verificationId);
                    if (reauthToken != null && !reauthToken.isEmpty()) body.put("reauth_access_token", reauthToken);
                    JSONObject result = post("/api/buyer/account/delete", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Lists contacts with the supplied token; the POST to the same path in startSellerContact
     * creates one.
     */
    static void fetchContacts(final String token, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/contacts", token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Snapshots buyerToken and refuses with not_logged_in when it is null; seller_ref is sent as
     * given.
     */
    static void startSellerContact(final String sellerRef, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("seller_ref", sellerRef);
                    JSONObject result = post("/api/buyer/contacts", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * contactId is an int, so appending it to the query string needs no URL encoding, unlike the
     * order code in fetchOrderStatus.
     */
    static void fetchContactMessages(final int contactId, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject result = get("/api/buyer/contacts/messages?contact_id=" + contactId, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts to the singular contacts/message path, while fetchContactMessages reads from
     * contacts/messages via GET. The text goes in the body field as given.
     */
    static void sendContactMessage(final int contactId, final String message, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("contact_id", contactId);
                    body.put("body", message);
                    JSONObject result = post("/api/buyer/contacts/message", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * The only buyerToken reader that also rejects an empty string, so both null and "" fail with
     * not_logged_in before any request. Coordinates and radius are sent as JSON numbers without
     * range checks.
     */
    static void fetchNearbySellers(final double lat, final double lng, final double radiusKm, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null || token.isEmpty()) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("lat", lat);
                    body.put("lng", lng);
                    body.put("radius_km", radiusKm);
                    JSONObject result = post("/api/buyer/nearby-sellers", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Copies a fixed set of keys out of itemsAndFees rather than forwarding the object whole, so
     * any other keys the caller puts there are dropped. Missing text fields become "", missing
     * fees become 0.0, and a null clientRequestId becomes "".
     */
    static void createOnlineOrder(final String accessToken, final double deliveryLat, final double deliveryLng,
                                  final String addressText, final String paymentMethod, final String clientRequestId, final JSONObject itemsAndFees, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("delivery_lat", deliveryLat);
                    body.put("delivery_lng", deliveryLng);
                    body.put("delivery_address_text", addressText);
                    body.put("client_request_id", clientRequestId == null ? "" : clientRequestId);
                    body.put("delivery_profile", itemsAndFees.optString("delivery_profile", ""));
                    body.put("delivery_place", itemsAndFees.optString("delivery_place", ""));
                    body.put("delivery_landmark", itemsAndFees.optString("delivery_landmark", ""));
                    body.put("customer_name", itemsAndFees.optString("customer_name", ""));
                    body.put("customer_phone", itemsAndFees.optString("customer_phone", ""));
                    // coupon_id is sent only when the key exists. optInt yields 0 when the value
                    // cannot be read as a number, so a present but unreadable coupon_id is sent as
                    // 0.
                    if (itemsAndFees.has("coupon_id")) body.put("coupon_id", itemsAndFees.optInt("coupon_id", 0));
                    body.put("payment_method", paymentMethod);
                    // items is required: getJSONArray throws when the key is absent or not an
                    // array. That error surfaces as network_error, and no request is sent.
                    body.put("items", itemsAndFees.getJSONArray("items"));
                    body.put("delivery_fee_quoted", itemsAndFees.optDouble("delivery_fee_quoted", 0.0));
                    body.put("delivery_fee_discount", itemsAndFees.optDouble("delivery_fee_discount", 0.0));
                    JSONObject result = post("/api/buyer/orders", body, accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * The order code is URL-encoded as UTF-8 before going into the query, so for example "A B/1"
     * is sent as "A+B%2F1".
     */
    static void fetchOrderStatus(final String accessToken, final String orderCode, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/orders/status?order_code=" + URLEncoder.encode(orderCode, "UTF-8"), accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * All three strings go into the body as given. No token check is made, so a null accessToken
     * sends no Authorization header.
     */
    static void retryOrderPayment(final String accessToken, final String orderCode, final String paymentMethod, final String requestId, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("order_code", orderCode);
                    body.put("payment_method", paymentMethod);
                    body.put("request_id", requestId);
                    JSONObject result = post("/api/buyer/orders/payment/retry", body, accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts only the order code. Any refusal reaches onFailure as the response's error field, or
     * as request_failed when the error body has none.
     */
    static void cancelOrder(final String accessToken, final String orderCode, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("order_code", orderCode);
                    JSONObject result = post("/api/buyer/orders/cancel", body, accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Authenticated GET with no parameters; fetchOrderHistory and fetchBuyerPoints have the same
     * shape on other paths.
     */
    static void fetchLatestOrder(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/orders/latest", accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    static void fetchOrderHistory(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/orders/history", accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    static void fetchBuyerPoints(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/points", accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Convenience form that fixes the purpose to link_phone.
     */
    static void requestPhoneOtp(final String phone, final Callback cb) {
        requestPhoneOtp(phone, "link_phone", cb);
    }

    /**
     * Snapshots buyerToken and sends the phone with the given purpose. The result is passed on
     * unread, and verifyPhoneOtp and deleteAccount take a verification id as an int that the
     * caller must extract from it.
     */
    static void requestPhoneOtp(final String phone, final String purpose, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("phone", phone);
                    body.put("purpose", purpose);
                    JSONObject result = post("/api/buyer/phone/request-otp", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts the verification id and code under buyerToken, which is checked for null first like
     * the other buyerToken readers.
     */
    static void verifyPhoneOtp(final int verificationId, final String code, final Callback cb) {
        final String token = buyerToken;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (token == null) throw new ApiException(401, "not_logged_in");
                    JSONObject body = new JSONObject();
                    body.put("verification_id", verificationId);
                    body.put("code", code);
                    JSONObject result = post("/api/buyer/phone/verify-otp", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Sends the phone and point count with null as the token, so no Authorization header is set.
     * It shares its path with redeemReward, which sends a reward_id under a token instead.
     */
    static void redeemPoints(final String phone, final int points, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("phone", phone);
                    body.put("points", points);
                    JSONObject result = post("/api/buyer/points/redeem", body, null);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts the same delivery fields as createOnlineOrder, but to the quote path. couponId is sent
     * only when positive, so 0 means no coupon, and a null deliveryPlace becomes "". The items
     * array is placed in the body as the same object, so the caller should not change it while the
     * request thread serialises it.
     */
    static void quoteOrder(final String token, final double lat, final double lng,
                           final String addressText, final String deliveryPlace, final JSONArray items, final int couponId, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("delivery_lat", lat);
                    body.put("delivery_lng", lng);
                    body.put("delivery_address_text", addressText);
                    body.put("delivery_place", deliveryPlace == null ? "" : deliveryPlace);
                    body.put("items", items);
                    if (couponId > 0) body.put("coupon_id", couponId);
                    JSONObject result = post("/api/buyer/orders/quote", body, token);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Unauthenticated GET of the reward list; fetchRefundBanks likewise sends no token.
     */
    static void fetchRewards(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/rewards");
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * cb must be non-null in this and the next four methods, which call it without a null check.
     */
    static void fetchBuyerCoupons(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.onSuccess(get("/api/buyer/coupons", accessToken));
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    static void fetchDeliveryProfiles(final String accessToken, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.onSuccess(get("/api/buyer/delivery-profiles", accessToken));
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts the caller's profile object as the body without copying it, so it is serialised on the
     * background thread in whatever state it has by then.
     */
    static void saveDeliveryProfile(final String accessToken, final JSONObject profile, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    cb.onSuccess(post("/api/buyer/delivery-profiles", profile, accessToken));
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Identifies the profile to remove by label; a null label is sent as an empty string rather
     * than omitted.
     */
    static void deleteDeliveryProfile(final String accessToken, final String label, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("label", label == null ? "" : label);
                    cb.onSuccess(post("/api/buyer/delivery-profiles/delete", body, accessToken));
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts the reward id to the coupons/redeem path; redeemReward sends the same body to
     * points/redeem instead.
     */
    static void redeemCoupon(final String accessToken, final int rewardId, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("reward_id", rewardId);
                    cb.onSuccess(post("/api/buyer/coupons/redeem", body, accessToken));
                } catch (ApiException e) {
                    cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    cb.onFailure("network_error");
                }
            }
        }).start();
    }

    static void redeemReward(final String accessToken, final int rewardId, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("reward_id", rewardId);
                    JSONObject result = post("/api/buyer/points/redeem", body, accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    static void fetchRefundBanks(final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject result = get("/api/buyer/refund-banks");
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Posts the four account fields for the order as given, with no local check of the bank code
     * or account number.
     */
    static void submitRefundBank(final String accessToken, final String orderCode, final String bankCode,
                                 final String accountNo, final String accountName, final Callback cb) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject body = new JSONObject();
                    body.put("order_code", orderCode);
                    body.put("bank_code", bankCode);
                    body.put("account_no", accountNo);
                    body.put("account_name", accountName);
                    JSONObject result = post("/api/buyer/orders/refund-bank", body, accessToken);
                    if (cb != null) cb.onSuccess(result);
                } catch (ApiException e) {
                    if (cb != null) cb.onFailure(e.errorCode);
                } catch (Exception e) {
                    if (cb != null) cb.onFailure("network_error");
                }
            }
        }).start();
    }

    /**
     * Both methods run on the background thread that made the request, not on the caller's thread,
     * so a UI caller must switch threads itself. error is the response's error field,
     * request_failed, not_logged_in or network_error.
     */
    interface Callback {
        void onSuccess(JSONObject data);

        void onFailure(String error);
    }

    /**
     * Carries both the HTTP status and the error code, and its message is the error code. The
     * async methods forward only errorCode to the callback, so statusCode does not reach callers.
     * Locally raised ones use 401 with not_logged_in.
     */
    static class ApiException extends Exception {
        final int statusCode;
        final String errorCode;

        ApiException(int statusCode, String errorCode) {
            super(errorCode);
            this.statusCode = statusCode;
            this.errorCode = errorCode;
        }
    }

    /**
     * Sets up the connection as get does, plus a JSON body encoded as UTF-8 to match the declared
     * charset. setDoOutput must precede getOutputStream. The body is fully written and closed
     * before readResponse asks for the status.
     */
    private static JSONObject post(String path, JSONObject body, String token) throws IOException, ApiException {
        URL url = new URL(BASE_URL + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(45000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            applyClientHeaders(conn);
            if (token != null) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }

            OutputStream os = conn.getOutputStream();
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
            os.flush();
            os.close();

            return readResponse(conn);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Chooses the success or error stream by status; getErrorStream may return null, which readAll
     * turns into "". A 400 with {"error":"bad_input"} throws ApiException(400, "bad_input"). A 500
     * with an HTML page fails to parse, becomes {} and throws ApiException(500, "request_failed").
     * An IOException from getResponseCode propagates and ends up as network_error.
     */
    private static JSONObject readResponse(HttpURLConnection conn) throws IOException, ApiException {
        int status = conn.getResponseCode();
        InputStream stream = status >= 200 && status < 300 ? conn.getInputStream() : conn.getErrorStream();
        String text = readAll(stream);

        JSONObject json;
        try {
            // An empty body becomes "{}", so a 204 or an empty error still yields a JSONObject
            // rather than a parse failure; an unreadable 2xx body fails as "network_error".
            json = new JSONObject(text.isEmpty() ? "{}" : text);
        } catch (Exception e) {
            // A malformed error body is replaced by an empty object, so its status still becomes
            // an ApiException below, with request_failed as the code.
            if (status >= 200 && status < 300) throw new IOException("unreadable response body", e);
            json = new JSONObject();
        }

        // Any status outside 200–299 is a failure, including 3xx redirects that are not followed;
        // optString falls back to request_failed when the body has no error key.
        if (status < 200 || status >= 300) {
            throw new ApiException(status, json.optString("error", "request_failed"));
        }
        return json;
    }

    /**
     * Collects every byte before decoding, so a multi-byte UTF-8 character split across two
     * 1024-byte reads is still decoded correctly; decoding each chunk on its own would garble it.
     */
    private static String readAll(InputStream stream) throws IOException {
        if (stream == null) return "";
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        int length;
        while ((length = stream.read(chunk)) != -1) {
            out.write(chunk, 0, length);
        }
        return out.toString("UTF-8");
    }
}
