/*
 * Turns Firebase Cloud Messaging push tokens and incoming messages into backend registrations and
 * local notifications for the buyer app. Each new token is first stored as a "pending" token, in
 * encrypted preferences with a private plain-preferences fallback. It is then sent through
 * ApiClient.registerPushToken, but only while ApiClient.buyerToken holds a session. Static state
 * guarded by TOKEN_LOCK allows one registration at a time, remembers the last registered token and
 * session pair to skip repeats, and drives up to three delayed retries on the main looper.
 * Incoming messages are mapped by their "type" field to localized text and posted on one channel
 * with a tap intent that opens MainActivity.
 */
package com.mivarix.buyer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SixtySipBuyerFirebaseMessagingService extends FirebaseMessagingService {
  private static final String CHANNEL_ID = "sixtysip_buyer_chat";
  private static final String PREFERENCES = "sixtysip_buyer";
  private static final String TOKEN_PREFERENCES = "sixty_sip_buyer_push";
  private static final String PENDING_TOKEN = "pending_fcm_token";
  private static final String TAG = "SixtySipBuyerFCM";
  /**
   * Delays for successive retries; retryAttempt indexes this array, so at most three retries run
   * until a successful registration resets the counter to zero.
   */
  private static final long[] RETRY_DELAYS_MS = new long[] {15_000L, 60_000L, 300_000L};
  /**
   * Guards every mutable static field below, which are touched from Firebase callbacks, ApiClient
   * callbacks and the main-looper retry runnable.
   */
  private static final Object TOKEN_LOCK = new Object();
  private static final Handler RETRY_HANDLER = new Handler(Looper.getMainLooper());

  /**
   * True from dispatch until the matching callback finishes; while true, other registration
   * requests are dropped rather than queued and rely on the persisted pending token being re-read
   * afterwards.
   */
  private static boolean registrationInFlight;
  private static int retryAttempt;
  private static Runnable scheduledRetry;
  private static String inFlightToken = "";
  private static String inFlightAuth = "";
  /**
   * Together with lastRegisteredAuth this forms the pair last confirmed by the backend; a change
   * in either the FCM token or the session token makes the next request go out again.
   */
  private static String lastRegisteredToken = "";
  private static String lastRegisteredAuth = "";

  @Override
  public void onNewToken(String token) {
    super.onNewToken(token);
    Context context = getApplicationContext();
    // The token is persisted before registering so it survives when nobody is logged in yet;
    // syncCurrentToken or a retry later reads it back.
    persistPendingToken(context, token);
    registerWhenLoggedIn(context, token);
  }

  /**
   * Does nothing without a session; otherwise it first resends any stored pending token, then asks
   * Firebase for the current token. If the first request is still in flight, the second is dropped
   * but stays persisted and is picked up when the first completes.
   */
  static void syncCurrentToken() {
    if (ApiClient.buyerToken == null) return;
    // Null when Firebase is not initialized; the preference helpers then return null or "", so
    // nothing is stored or read.
    Context context = firebaseApplicationContext();
    String pendingToken = readPendingToken(context);
    if (!pendingToken.isEmpty()) {
      registerWhenLoggedIn(context, pendingToken);
    }
    FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
      if (!task.isSuccessful() || task.getResult() == null || task.getResult().isEmpty()) {
        Log.w(TAG, "FCM token unavailable after Buyer login", task.getException());
        return;
      }
      String token = task.getResult().trim();
      persistPendingToken(context, token);
      registerWhenLoggedIn(context, token);
    });
  }

  private static void registerWhenLoggedIn(Context context, String token) {
    String requestedToken = token == null ? "" : token.trim();
    // The session token is captured at request time so the callbacks can detect a logout or
    // account switch that happened during the network call.
    String requestedAuth = ApiClient.buyerToken;
    if (requestedToken.isEmpty() || requestedAuth == null || requestedAuth.isEmpty()) return;

    synchronized (TOKEN_LOCK) {
      if (registrationInFlight) return;
      // Same token already registered under the same session: nothing is sent, and only a matching
      // leftover pending copy is removed.
      if (requestedToken.equals(lastRegisteredToken) && requestedAuth.equals(lastRegisteredAuth)) {
        clearPendingTokenIfMatching(context, requestedToken);
        return;
      }
      registrationInFlight = true;
      inFlightToken = requestedToken;
      inFlightAuth = requestedAuth;
    }

    Context appContext = context == null ? null : context.getApplicationContext();
    ApiClient.registerPushToken(requestedToken, new ApiClient.Callback() {
      @Override
      public void onSuccess(JSONObject payload) {
        // If the session changed while the request ran, the success is not recorded, so the token
        // counts as unregistered for the current session.
        boolean sessionStillActive = requestedAuth.equals(ApiClient.buyerToken);
        synchronized (TOKEN_LOCK) {
          // Clears the in-flight flag only when it still belongs to this exact token and session
          // pair.
          finishInFlight(requestedToken, requestedAuth);
          if (sessionStillActive) {
            lastRegisteredToken = requestedToken;
            lastRegisteredAuth = requestedAuth;
            retryAttempt = 0;
            cancelScheduledRetryLocked();
          }
        }
        if (sessionStillActive) clearPendingTokenIfMatching(appContext, requestedToken);
        Log.i(TAG, "Buyer FCM token registered with backend");
        // Picks up a token that arrived while this request was in flight, or re-registers under a
        // new session; see registerNewestPendingToken.
        registerNewestPendingToken(appContext, requestedToken);
      }

      @Override
      public void onFailure(String error) {
        boolean sessionStillActive = requestedAuth.equals(ApiClient.buyerToken);
        Log.w(TAG, "Buyer FCM token registration failed: " + error);
        synchronized (TOKEN_LOCK) {
          finishInFlight(requestedToken, requestedAuth);
        }
        // A retryable failure schedules a delayed retry that re-reads the pending token rather
        // than resending requestedToken.
        if (sessionStillActive && isRetryableRegistrationFailure(error)) {
          scheduleRegistrationRetry(appContext);
          return;
        }
        // After a session change, the failure is not retried under the old session; the newest
        // pending token is tried under whatever session exists now.
        if (!sessionStillActive) {
          registerNewestPendingToken(appContext, requestedToken);
          return;
        }
        // For a non-retryable failure, only a different, newer pending token is tried; the failed
        // token stays pending until the next sync.
        String newestPendingToken = readPendingToken(appContext);
        if (!newestPendingToken.isEmpty() && !newestPendingToken.equals(requestedToken)) {
          registerWhenLoggedIn(appContext, newestPendingToken);
        }
      }
    });
  }

  private static void finishInFlight(String token, String auth) {
    if (registrationInFlight && token.equals(inFlightToken) && auth.equals(inFlightAuth)) {
      registrationInFlight = false;
      inFlightToken = "";
      inFlightAuth = "";
    }
  }

  /**
   * Registers the stored token when it differs from the one just completed, or when the completed
   * one was not recorded as registered, or when the session changed since. Example: the pending
   * token equals the completed token, and success was recorded with the same session, so nothing
   * more is sent. registerWhenLoggedIn still returns early when no session exists.
   */
  private static void registerNewestPendingToken(Context context, String completedToken) {
    String newestPendingToken = readPendingToken(context);
    if (!newestPendingToken.isEmpty()
        && (!newestPendingToken.equals(completedToken)
            || !completedToken.equals(lastRegisteredToken)
            || !safeEquals(ApiClient.buyerToken, lastRegisteredAuth))) {
      registerWhenLoggedIn(context, newestPendingToken);
    }
  }

  private static void scheduleRegistrationRetry(Context context) {
    Context appContext = context == null ? null : context.getApplicationContext();
    synchronized (TOKEN_LOCK) {
      // Only one retry may be scheduled at a time; after the third delay is used, failures stop
      // scheduling until a success resets retryAttempt.
      if (scheduledRetry != null || retryAttempt >= RETRY_DELAYS_MS.length) return;
      long delay = RETRY_DELAYS_MS[retryAttempt];
      retryAttempt += 1;
      scheduledRetry = () -> {
        // The field is cleared before retrying so that a failure of this retry can schedule the
        // next, longer delay.
        synchronized (TOKEN_LOCK) {
          scheduledRetry = null;
        }
        if (ApiClient.buyerToken == null) return;
        String token = readPendingToken(appContext);
        if (!token.isEmpty()) registerWhenLoggedIn(appContext, token);
      };
      RETRY_HANDLER.postDelayed(scheduledRetry, delay);
    }
  }

  // Caller must hold TOKEN_LOCK.
  private static void cancelScheduledRetryLocked() {
    if (scheduledRetry == null) return;
    RETRY_HANDLER.removeCallbacks(scheduledRetry);
    scheduledRetry = null;
  }

  /**
   * A null error counts as retryable; the listed codes are session or token problems that the same
   * request would hit again.
   */
  private static boolean isRetryableRegistrationFailure(String error) {
    if (error == null) return true;
    switch (error) {
      case "not_logged_in":
      case "invalid_access_token":
      case "access_token_required":
      case "buyer_not_synced":
      case "fcm_token_required":
      case "invalid_fcm_token":
        return false;
      default:
        return true;
    }
  }

  private static boolean safeEquals(String left, String right) {
    return left == null ? right == null : left.equals(right);
  }

  private static Context firebaseApplicationContext() {
    try {
      return FirebaseApp.getInstance().getApplicationContext();
    } catch (RuntimeException error) {
      Log.w(TAG, "Firebase application context unavailable", error);
      return null;
    }
  }

  /**
   * If the encrypted store cannot be opened, null is returned and callers use the plain private
   * preferences instead.
   */
  private static SharedPreferences secureTokenPreferences(Context context) {
    if (context == null) return null;
    Context appContext = context.getApplicationContext();
    try {
      return SecurePrefs.get(appContext, TOKEN_PREFERENCES);
    } catch (RuntimeException error) {
      Log.w(TAG, "Encrypted FCM token preferences unavailable; using private fallback", error);
      return null;
    }
  }

  private static SharedPreferences fallbackTokenPreferences(Context context) {
    if (context == null) return null;
    return context.getApplicationContext().getSharedPreferences(TOKEN_PREFERENCES, Context.MODE_PRIVATE);
  }

  /**
   * Blank tokens are ignored. A successful encrypted write also removes any plain copy, so only
   * one store holds the token; if the encrypted write throws, the token goes to the plain store.
   */
  private static void persistPendingToken(Context context, String token) {
    String cleanToken = token == null ? "" : token.trim();
    if (cleanToken.isEmpty()) return;
    SharedPreferences secure = secureTokenPreferences(context);
    if (secure != null) {
      try {
        secure.edit().putString(PENDING_TOKEN, cleanToken).apply();
        SharedPreferences fallback = fallbackTokenPreferences(context);
        if (fallback != null) fallback.edit().remove(PENDING_TOKEN).apply();
        return;
      } catch (RuntimeException error) {
        Log.w(TAG, "Could not persist encrypted pending FCM token", error);
      }
    }
    SharedPreferences fallback = fallbackTokenPreferences(context);
    if (fallback != null) {
      try {
        fallback.edit().putString(PENDING_TOKEN, cleanToken).apply();
      } catch (RuntimeException error) {
        Log.w(TAG, "Could not persist pending FCM token fallback", error);
      }
    }
  }

  /**
   * Reads the encrypted store first. If it is empty, missing or failing, it reads the plain store
   * and, when the encrypted store is open, moves the value there and deletes the plain copy.
   * Returns "" when neither store yields a token.
   */
  private static String readPendingToken(Context context) {
    SharedPreferences secure = secureTokenPreferences(context);
    try {
      String token = secure == null ? "" : secure.getString(PENDING_TOKEN, "");
      token = token == null ? "" : token.trim();
      if (!token.isEmpty()) return token;
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not read encrypted pending FCM token", error);
    }

    SharedPreferences fallback = fallbackTokenPreferences(context);
    if (fallback == null) return "";
    try {
      String legacyToken = fallback.getString(PENDING_TOKEN, "");
      legacyToken = legacyToken == null ? "" : legacyToken.trim();
      if (!legacyToken.isEmpty() && secure != null) {
        secure.edit().putString(PENDING_TOKEN, legacyToken).apply();
        fallback.edit().remove(PENDING_TOKEN).apply();
      }
      return legacyToken;
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not read pending FCM token fallback", error);
      return "";
    }
  }

  /**
   * Both stores are checked, and each is cleared only if it still holds this exact token, so a
   * newer token written meanwhile is kept.
   */
  private static void clearPendingTokenIfMatching(Context context, String token) {
    clearPendingTokenIfMatching(secureTokenPreferences(context), token);
    clearPendingTokenIfMatching(fallbackTokenPreferences(context), token);
  }

  private static void clearPendingTokenIfMatching(SharedPreferences preferences, String token) {
    try {
      if (preferences != null && token.equals(preferences.getString(PENDING_TOKEN, ""))) {
        preferences.edit().remove(PENDING_TOKEN).apply();
      }
    } catch (RuntimeException error) {
      Log.w(TAG, "Could not clear registered FCM token", error);
    }
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    // Language comes from the "english" flag in the app preferences, defaulting to false.
    boolean english = usesEnglish(this);
    Map<String, String> data = message.getData();
    String type = clean(data.get("type"));
    // Identifiers from the payload are sanitized to "" (or "none" for the destination) when
    // malformed, and these values later decide the intent extras and request code.
    String conversation = cleanNumericId(data.get("contact_id"));
    String orderCode = cleanOrderCode(data.get("order_code"));
    String adminDestination = cleanAdminDestination(data.get("destination"));
    NotificationCopy copy;
    // A "body" data key wins even when empty; only without that key is the notification payload
    // body used. An empty result falls back to the localized chat text.
    if ("chat_message".equals(type)) {
      String body = data.containsKey("body")
          ? Lang.data(data.get("body"))
          : (message.getNotification() == null ? "" : Lang.data(message.getNotification().getBody()));
      copy = new NotificationCopy(
          Lang.keyed(english, Lang.Key.NOTIFICATION_CHAT_TITLE),
          body.isEmpty() ? Lang.keyed(english, Lang.Key.NOTIFICATION_CHAT_BODY) : body);
    } else if ("order_status".equals(type)) {
      copy = orderCopy(english, clean(data.get("lalamove_status")), orderCode);
    } else if ("admin_message".equals(type)) {
      // Admin messages take title and body from the notification payload, each falling back to the
      // generic localized text when empty.
      String title = message.getNotification() == null ? "" : Lang.data(message.getNotification().getTitle());
      String body = message.getNotification() == null ? "" : Lang.data(message.getNotification().getBody());
      copy = new NotificationCopy(
          title.isEmpty() ? Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_TITLE) : title,
          body.isEmpty() ? Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_BODY) : body);
    } else {
      // Unknown or missing types still show a generic notification.
      copy = new NotificationCopy(
          Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_TITLE),
          Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_BODY));
    }
    showNotification(copy.title, copy.body, conversation, orderCode, adminDestination, english);
  }

  /**
   * Lets other code refresh the channel name in the current language without a message arriving.
   */
  static void syncNotificationChannel(Context context) {
    if (context == null) return;
    NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      createNotificationChannel(manager, usesEnglish(context));
    }
  }

  private static boolean usesEnglish(Context context) {
    return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean("english", false);
  }

  /**
   * Without an order code, the generic order title and body are used. Otherwise the status is
   * upper-cased before matching, so "picked_up" selects the PICKED_UP keys. An unknown status
   * keeps the default order keys, and the body is always formatted with the order code.
   */
  private static NotificationCopy orderCopy(boolean english, String status, String orderCode) {
    if (orderCode.isEmpty()) {
      return new NotificationCopy(
          Lang.keyed(english, Lang.Key.NOTIFICATION_ORDER_TITLE),
          Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_BODY));
    }
    String titleKey = Lang.Key.NOTIFICATION_ORDER_TITLE;
    String bodyKey = Lang.Key.NOTIFICATION_ORDER_BODY;
    switch (status.toUpperCase(Locale.US)) {
      case "ASSIGNING_DRIVER":
        titleKey = Lang.Key.NOTIFICATION_ORDER_ASSIGNING_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_ASSIGNING_BODY;
        break;
      case "ON_GOING":
        titleKey = Lang.Key.NOTIFICATION_ORDER_DRIVER_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_DRIVER_BODY;
        break;
      case "PICKED_UP":
        titleKey = Lang.Key.NOTIFICATION_ORDER_PICKED_UP_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_PICKED_UP_BODY;
        break;
      case "COMPLETED":
        titleKey = Lang.Key.NOTIFICATION_ORDER_DELIVERED_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_DELIVERED_BODY;
        break;
      case "CANCELED":
        titleKey = Lang.Key.NOTIFICATION_ORDER_CHANGED_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_CHANGED_BODY;
        break;
      case "EXPIRED":
      case "REJECTED":
        titleKey = Lang.Key.NOTIFICATION_ORDER_RETRYING_TITLE;
        bodyKey = Lang.Key.NOTIFICATION_ORDER_RETRYING_BODY;
        break;
      default:
        break;
    }
    return new NotificationCopy(
        Lang.keyed(english, titleKey),
        Lang.formatKey(english, bodyKey, orderCode));
  }

  private static final class NotificationCopy {
    final String title;
    final String body;

    NotificationCopy(String title, String body) {
      this.title = title;
      this.body = body;
    }
  }

  private static String clean(String value) {
    return value == null ? "" : value.trim();
  }

  /**
   * Accepts one to eighteen ASCII digits after trimming, for example "  42 " becomes "42" and "4a"
   * becomes "".
   */
  private static String cleanNumericId(String value) {
    String clean = clean(value);
    return clean.matches("[0-9]{1,18}") ? clean : "";
  }

  /**
   * Upper-cases before matching, so " ab-12" becomes "AB-12"; anything outside letters, digits and
   * hyphens, or longer than 40 characters, becomes "".
   */
  private static String cleanOrderCode(String value) {
    String order = clean(value).toUpperCase(Locale.US);
    return order.matches("[A-Z0-9-]{1,40}") ? order : "";
  }

  /**
   * Only three destinations pass through; anything else becomes "none", which showNotification
   * treats as no destination.
   */
  private static String cleanAdminDestination(String value) {
    String destination = clean(value).toLowerCase(Locale.US);
    switch (destination) {
      case "home":
      case "promotions":
      case "points":
        return destination;
      default:
        return "none";
    }
  }

  /**
   * Called before every notification; creating a channel with an existing ID updates its name and
   * description, which keeps the channel text in the current language.
   */
  private static void createNotificationChannel(NotificationManager manager, boolean english) {
    NotificationChannel channel = new NotificationChannel(
        CHANNEL_ID,
        Lang.keyed(english, Lang.Key.NOTIFICATION_CHANNEL),
        NotificationManager.IMPORTANCE_HIGH);
    channel.setDescription(Lang.keyed(english, Lang.Key.NOTIFICATION_GENERIC_BODY));
    channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannel(channel);
  }

  private void showNotification(
      String title,
      String body,
      String conversationId,
      String orderCode,
      String adminDestination,
      boolean english
  ) {
    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager == null) return;
    createNotificationChannel(manager, english);

    Intent intent = new Intent(this, MainActivity.class);
    // CLEAR_TOP brings an existing MainActivity forward, so it receives the extras instead of a
    // new copy stacking on top.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    if (!conversationId.isEmpty()) intent.putExtra("contact_id", conversationId);
    if (!orderCode.isEmpty()) intent.putExtra("order_code", orderCode);
    if (!"none".equals(adminDestination)) intent.putExtra("admin_destination", adminDestination);
    // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same request
    // code; FLAG_IMMUTABLE keeps the intent from being altered by whoever fires it.
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    // A distinct request code per target keeps pending intents for different targets apart.
    int requestCode = (!orderCode.isEmpty() ? "order:" + orderCode
        : (!conversationId.isEmpty() ? "chat:" + conversationId
        : (!"none".equals(adminDestination) ? "admin:" + adminDestination : "home"))).hashCode();
    PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, flags);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
        .setSmallIcon(R.drawable.ic_chat)
        .setContentTitle(title)
        .setContentText(body)
        .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
        .setAutoCancel(true)
        .setContentIntent(pendingIntent)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setCategory(NotificationCompat.CATEGORY_MESSAGE)
        .setPriority(NotificationCompat.PRIORITY_HIGH);
    // The low 32 bits of the current time serve as the notification ID, so successive
    // notifications are added rather than replacing each other.
    manager.notify((int) System.currentTimeMillis(), builder.build());
  }
}
