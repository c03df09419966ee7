/*
 * Supplies user-facing text in Thai or English, chosen by the shared english flag; overloads
 * without a boolean parameter read that flag once per call and pass it on, so one call never mixes
 * the two languages. Text comes in three ways. Stable keys are looked up in paired Thai and
 * English tables (keyed, formatKey). Thai source strings are translated by whole-string lookup
 * (exact, formatExact) or by lookup and then fragment substitution (t). Numbers and counted units
 * are formatted for the locale. All tables are filled once in the static initializer and only read
 * afterwards. The longest-first fragment list used by t is built lazily from the finished phrase
 * table.
 */
package com.mivarix.buyer;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Lang {
    /**
     * Global language switch: false, the default, means Thai. It is volatile so a change made on
     * one thread is seen by calls on other threads without locking.
     */
    volatile static boolean english;

    /**
     * Maps a complete Thai phrase to its English text; filled only by p. Both the whole-string
     * lookups and the fragment substitution in legacy read it.
     */
    private static final HashMap<String, String> EN = new HashMap<>(1024);
    /**
     * KEY_TH and KEY_EN are filled together by k, so they always hold the same key set and a key
     * missing from one is missing from both.
     */
    private static final HashMap<String, String> KEY_TH = new HashMap<>(64);
    private static final HashMap<String, String> KEY_EN = new HashMap<>(64);

    /**
     * Stays null until the first fragments() call. After that it holds the phrase entries sorted
     * longest key first and is never rebuilt, which is sound only because EN no longer changes
     * once the static initializer has finished.
     */
    private volatile static List<Map.Entry<String, String>> fragmentEntries;

    static {
        // Each k call pairs a Key id with its Thai and English text. Any placeholders must match
        // in both languages, because formatKey passes the same arguments to whichever text is
        // chosen.
        k(Key.AUTH_CANCELLED, "ยกเลิกการเข้าสู่ระบบแล้ว", "Sign-in was cancelled.");
        k(Key.AUTH_EXPIRED, "เซสชันหมดอายุ กรุณาเข้าสู่ระบบอีกครั้ง", "Your session has expired. Please sign in again.");
        k(Key.AUTH_FAILED, "เข้าสู่ระบบไม่สำเร็จ กรุณาลองอีกครั้ง", "Sign-in failed. Please try again.");
        k(Key.AUTH_UNAVAILABLE, "ระบบเข้าสู่ระบบไม่พร้อมใช้งานในขณะนี้", "Sign-in is unavailable right now.");
        k(Key.AUTH_BROWSER_UNAVAILABLE, "ไม่พบเบราว์เซอร์สำหรับเข้าสู่ระบบ", "No browser is available to sign in.");

        k(Key.CONSENT_LOADING, "กำลังโหลดการตั้งค่าการแจ้งเตือน…", "Loading notification settings…");
        k(Key.CONSENT_RETRY, "ลองอีกครั้ง", "Try again");
        k(Key.CONSENT_RETRY_FAILED, "โหลดการตั้งค่าไม่สำเร็จ", "Could not load your settings.");
        k(Key.CONSENT_SAVE_FAILED, "บันทึกการตั้งค่าไม่สำเร็จ", "Could not save your settings.");
        k(Key.CONSENT_SAVING, "กำลังบันทึก…", "Saving…");
        k(Key.CONSENT_CHOICE_REQUIRED, "กรุณาเลือกว่าจะรับข่าวสารหรือไม่", "Please choose whether to receive offers.");
        k(Key.CONSENT_SERVICE_NOTIFICATIONS, "การแจ้งเตือนคำสั่งซื้อและแชท", "Order and chat notifications");
        k(Key.CONSENT_MARKETING_NOTIFICATIONS, "ข่าวสารและโปรโมชั่น", "News and promotions");
        k(Key.CONSENT_ALLOW_PUSH_SMS, "รับโปรโมชั่นทางการแจ้งเตือนและ SMS", "Get promotions by notification and SMS");
        k(Key.CONSENT_ALLOW_PUSH, "รับโปรโมชั่นทางการแจ้งเตือน", "Get promotions by notification");
        k(Key.CONSENT_EFFECTIVE_OFF, "ปิดการรับโปรโมชั่นอยู่", "Promotions are off.");
        k(Key.CONSENT_EFFECTIVE_PUSH_ON, "เปิดรับโปรโมชั่นทางการแจ้งเตือนแล้ว", "Promotions by notification are on.");
        k(Key.CONSENT_EFFECTIVE_SMS_ON, "เปิดรับโปรโมชั่นทาง SMS แล้ว", "Promotions by SMS are on.");
        k(Key.CONSENT_EFFECTIVE_SMS_PUSH_ON, "เปิดรับโปรโมชั่นทาง SMS และการแจ้งเตือนแล้ว", "Promotions by SMS and notification are on.");
        k(Key.CONSENT_EFFECTIVE_PUSH_OS_OFF, "เปิดรับโปรโมชั่นทางการแจ้งเตือนแล้ว แต่การแจ้งเตือนของแอปถูกปิดอยู่ในเครื่อง",
            "Promotions by notification are on, but this app's notifications are off on your phone.");
        k(Key.CONSENT_EFFECTIVE_SMS_PUSH_OS_OFF, "เปิดรับโปรโมชั่นทาง SMS และการแจ้งเตือนแล้ว แต่การแจ้งเตือนของแอปถูกปิดอยู่ในเครื่อง",
            "Promotions by SMS and notification are on, but this app's notifications are off on your phone.");
        k(Key.CONSENT_OPEN_NOTIFICATION_SETTINGS, "เปิดการตั้งค่าการแจ้งเตือน", "Open notification settings");

        k(Key.OTP_LINKED_OTHER_TITLE, "เบอร์นี้ผูกกับบัญชีอื่นแล้ว", "This number is linked to another account");
        k(Key.OTP_LINKED_OTHER_BODY, "เบอร์โทรศัพท์นี้ใช้กับบัญชีอื่นอยู่ คุณกู้คืนบัญชีนั้นหรือใช้เบอร์อื่นได้",
            "This phone number is in use on another account. You can recover that account or use another number.");
        k(Key.OTP_RECOVER_ACCOUNT, "กู้คืนบัญชี", "Recover account");
        k(Key.OTP_CHANGE_PHONE_TITLE, "เปลี่ยนเบอร์โทรศัพท์", "Change phone number");
        k(Key.OTP_CURRENT_PHONE, "เบอร์ปัจจุบัน", "Current number");
        k(Key.OTP_CHANGE_NOTICE, "เราจะส่งรหัส OTP ไปที่เบอร์ใหม่เพื่อยืนยัน", "We will send an OTP to the new number to confirm it.");
        k(Key.OTP_EDIT_PHONE, "แก้ไขเบอร์โทรศัพท์", "Edit phone number");
        k(Key.OTP_PHONE_REQUIRED, "กรุณากรอกเบอร์โทรศัพท์", "Please enter your phone number.");
        k(Key.OTP_PHONE_INVALID, "เบอร์โทรศัพท์ไม่ถูกต้อง", "That phone number is not valid.");
        k(Key.OTP_SEND_FAILED, "ส่งรหัส OTP ไม่สำเร็จ", "Could not send the OTP.");
        k(Key.OTP_SENDING, "กำลังส่งรหัส OTP…", "Sending the OTP…");
        k(Key.OTP_CODE_REQUIRED, "กรุณากรอกรหัส OTP", "Please enter the OTP.");
        k(Key.OTP_CODE_SIX_DIGITS, "รหัส OTP ต้องมี 6 หลัก", "The OTP has 6 digits.");
        k(Key.OTP_VERIFIED, "ยืนยันเบอร์โทรศัพท์แล้ว", "Phone number verified.");
        k(Key.OTP_VERIFYING, "กำลังยืนยัน…", "Verifying…");
        k(Key.OTP_EXPIRED, "รหัส OTP หมดอายุแล้ว กรุณาขอรหัสใหม่", "The OTP has expired. Please request a new one.");
        k(Key.OTP_RATE_LIMITED, "ขอรหัสบ่อยเกินไป กรุณารอสักครู่", "Too many requests. Please wait a moment.");
        k(Key.OTP_HOURLY_LIMIT, "ขอรหัสครบจำนวนต่อชั่วโมงแล้ว กรุณาลองใหม่ภายหลัง", "You have reached the hourly OTP limit. Please try again later.");
        k(Key.OTP_INVALID, "รหัส OTP ไม่ถูกต้อง", "That OTP is not correct.");
        k(Key.OTP_ATTEMPTS_EXCEEDED, "กรอกรหัสผิดเกินจำนวนครั้งที่กำหนด กรุณาขอรหัสใหม่", "Too many wrong attempts. Please request a new OTP.");
        k(Key.OTP_RESEND, "ส่งรหัสอีกครั้ง", "Resend code");
        // The %d placeholder needs an integral argument; otpResendIn supplies a long and sends the
        // value 1 to the separate one-second text instead.
        k(Key.OTP_RESEND_IN, "ส่งรหัสอีกครั้งได้ใน %d วินาที", "Resend code in %d seconds");
        k(Key.OTP_RESEND_IN_ONE, "ส่งรหัสอีกครั้งได้ในอีกหนึ่งวินาที", "Resend code in one second");
        k(Key.OTP_RESENDING, "กำลังส่งรหัสอีกครั้ง…", "Resending the code…");
        k(Key.OTP_RESENT, "ส่งรหัสใหม่แล้ว", "A new code has been sent.");
        k(Key.OTP_NETWORK_ERROR, "เชื่อมต่อไม่ได้ กรุณาตรวจสอบอินเทอร์เน็ต", "Could not connect. Please check your internet connection.");
        k(Key.OTP_GENERIC_ERROR, "เกิดข้อผิดพลาด กรุณาลองอีกครั้ง", "Something went wrong. Please try again.");

        k(Key.CHECKOUT_REVIEW_TITLE, "ตรวจสอบคำสั่งซื้อ", "Review your order");
        k(Key.CHECKOUT_STOCK_CHANGED, "สินค้าบางรายการมีการเปลี่ยนแปลง กรุณาตรวจสอบอีกครั้ง", "Some items have changed. Please check your order again.");
        k(Key.CHECKOUT_ITEM_UNAVAILABLE, "สินค้าหมด", "Sold out");
        // In these checkout texts the baht sign and the minus sign are literal text around %s, so
        // the argument supplies only the amount.
        k(Key.CHECKOUT_ITEM_QUANTITY, "จำนวน %s", "Qty %s");
        k(Key.CHECKOUT_ITEM_LINE_TOTAL, "รวม ฿%s", "Total ฿%s");
        k(Key.CHECKOUT_ITEMS_TITLE, "รายการสินค้า", "Items");
        k(Key.CHECKOUT_SUBTOTAL, "ยอดรวมสินค้า ฿%s", "Subtotal ฿%s");
        k(Key.CHECKOUT_COUPON_DISCOUNT, "ส่วนลดคูปอง -฿%s", "Coupon discount -฿%s");
        k(Key.CHECKOUT_DISCOUNT, "ส่วนลด -฿%s", "Discount -฿%s");
        k(Key.CHECKOUT_DELIVERY_FEE, "ค่าจัดส่ง ฿%s", "Delivery fee ฿%s");
        k(Key.CHECKOUT_TOTAL, "ยอดชำระ ฿%s", "To pay ฿%s");
        k(Key.CHECKOUT_RETRY_QUOTE, "คำนวณราคาอีกครั้ง", "Recalculate price");
        k(Key.CHECKOUT_PLACING_ORDER, "กำลังสั่งซื้อ…", "Placing your order…");
        k(Key.CHECKOUT_PLACE_ORDER, "สั่งซื้อ", "Place order");

        k(Key.PROFILE_NAME_REQUIRED, "กรุณากรอกชื่อ", "Please enter your name.");
        k(Key.PROFILE_NAME_TOO_LONG, "ชื่อยาวเกินไป", "That name is too long.");
        k(Key.PROFILE_SAVE_FAILED, "บันทึกโปรไฟล์ไม่สำเร็จ", "Could not save your profile.");
        k(Key.PROFILE_SAVING, "กำลังบันทึกโปรไฟล์…", "Saving your profile…");

        k(Key.AUTH_REAUTH_REQUIRED_AGAIN, "กรุณาเข้าสู่ระบบอีกครั้งเพื่อยืนยันตัวตน", "Please sign in again to confirm it is you.");
        k(Key.AUTH_REAUTH_ACCOUNT_MISMATCH, "บัญชีที่เข้าสู่ระบบไม่ตรงกับบัญชีเดิม", "You signed in with a different account.");

        k(Key.NOTIFICATION_CHANNEL, "คำสั่งซื้อและแชท", "Orders and chat");
        k(Key.NOTIFICATION_ORDER_TITLE, "อัปเดตคำสั่งซื้อ", "Order update");
        k(Key.NOTIFICATION_ORDER_BODY, "คำสั่งซื้อ %s มีการอัปเดต", "Order %s has an update.");
        k(Key.NOTIFICATION_ORDER_ASSIGNING_TITLE, "กำลังหาคนขับ", "Finding a driver");
        k(Key.NOTIFICATION_ORDER_ASSIGNING_BODY, "กำลังหาคนขับให้คำสั่งซื้อ %s", "We are finding a driver for order %s.");
        k(Key.NOTIFICATION_ORDER_RETRYING_TITLE, "กำลังหาคนขับใหม่", "Finding another driver");
        k(Key.NOTIFICATION_ORDER_RETRYING_BODY, "กำลังหาคนขับคนใหม่ให้คำสั่งซื้อ %s", "We are finding another driver for order %s.");
        k(Key.NOTIFICATION_ORDER_DRIVER_TITLE, "คนขับรับงานแล้ว", "Driver assigned");
        k(Key.NOTIFICATION_ORDER_DRIVER_BODY, "คนขับกำลังไปรับคำสั่งซื้อ %s", "A driver is on the way to pick up order %s.");
        k(Key.NOTIFICATION_ORDER_PICKED_UP_TITLE, "คนขับรับสินค้าแล้ว", "Order picked up");
        k(Key.NOTIFICATION_ORDER_PICKED_UP_BODY, "คำสั่งซื้อ %s กำลังเดินทางไปหาคุณ", "Order %s is on its way to you.");
        k(Key.NOTIFICATION_ORDER_DELIVERED_TITLE, "จัดส่งสำเร็จ", "Order delivered");
        k(Key.NOTIFICATION_ORDER_DELIVERED_BODY, "คำสั่งซื้อ %s ส่งถึงแล้ว", "Order %s has been delivered.");
        k(Key.NOTIFICATION_ORDER_CHANGED_TITLE, "คำสั่งซื้อมีการเปลี่ยนแปลง", "Order changed");
        k(Key.NOTIFICATION_ORDER_CHANGED_BODY, "คำสั่งซื้อ %s ถูกยกเลิก แตะเพื่อดูรายละเอียด", "Order %s was cancelled. Tap for details.");
        k(Key.NOTIFICATION_CHAT_TITLE, "ข้อความใหม่", "New message");
        k(Key.NOTIFICATION_CHAT_BODY, "คุณมีข้อความใหม่จากร้าน", "You have a new message from the seller.");
        k(Key.NOTIFICATION_GENERIC_TITLE, "แจ้งเตือนจาก SixtySip", "SixtySip update");
        k(Key.NOTIFICATION_GENERIC_BODY, "แตะเพื่อเปิดแอป", "Tap to open the app.");

        // Phrase pairs go only into EN. A string passed to t is translated here either as a whole
        // or, when it merely contains one of these phrases, piece by piece.
        p("ยังไม่ได้เข้าสู่ระบบ", "Not signed in");
        p("กำลังเข้าสู่ระบบ…", "Signing in…");
        p("เข้าสู่ระบบแล้ว", "Signed in");
        p("สถานะคำสั่งซื้อ", "Order status");
        p("ข้อความในแชท", "Chat messages");
        p("แต้มสะสม", "Points");
        p("โปรโมชั่น", "Promotions");
        p("เมนู", "Menu");
        p("กำลังโหลด…", "Loading…");
    }

    private Lang() {
    }

    /**
     * Translates a Thai source string using the current language. Unlike exact, a null input comes
     * back as null, and Thai text that has no translation is returned as it is.
     */
    static String t(String value) {
        return legacy(value, english);
    }

    /**
     * Tries three steps in turn: a whole-string match in EN, then a pass-through when the text has
     * no Thai characters, then substitution of every known phrase it contains. For example, "เมนู:
     * กำลังโหลด…" has no whole match, so the fragment pass turns it into "Menu: Loading…". Thai
     * text that matches no fragment is left untranslated in the result.
     */
    private static String legacy(String value, boolean useEnglish) {
        if (!useEnglish || value == null) {
            return value;
        }
        String exact = EN.get(value);
        if (exact != null) {
            return exact;
        }
        if (!containsThai(value)) {
            return value;
        }
        String out = value;
        for (Map.Entry<String, String> entry : fragments()) {
            // The empty-key check keeps replace from inserting the English text between every
            // character if an empty phrase were ever registered. The replacements run one after
            // another on the running result.
            if (!entry.getKey().isEmpty() && out.contains(entry.getKey())) {
                out = out.replace(entry.getKey(), entry.getValue());
            }
        }
        return out;
    }

    /**
     * Builds the sorted fragment list with double-checked locking. The volatile read handles the
     * fast path, and the second read inside the lock stops two threads that raced past the first
     * check from each building the list.
     */
    private static List<Map.Entry<String, String>> fragments() {
        List<Map.Entry<String, String>> cached = fragmentEntries;
        if (cached != null) {
            return cached;
        }
        synchronized (Lang.class) {
            cached = fragmentEntries;
            if (cached == null) {
                ArrayList<Map.Entry<String, String>> entries = new ArrayList<>(EN.entrySet());
                // Longest keys first so longer phrases are replaced before their substrings.
                Collections.sort(entries, new Comparator<Map.Entry<String, String>>() {
                    @Override
                    public int compare(Map.Entry<String, String> left, Map.Entry<String, String> right) {
                        // Sorts by descending key length; the lengths are small and never
                        // negative, so the subtraction cannot overflow. Entries whose keys have
                        // equal length keep whatever order the HashMap iteration gave them.
                        return right.getKey().length() - left.getKey().length();
                    }
                });
                // The list is published only after it is fully sorted and wrapped, so a thread
                // that sees a non-null fragmentEntries always sees a complete list.
                cached = Collections.unmodifiableList(entries);
                fragmentEntries = cached;
            }
            return cached;
        }
    }

    static String exact(String value) {
        return exact(english, value);
    }

    /**
     * Returns the Thai text unchanged in Thai mode, and the EN entry in English mode. A miss in
     * English mode yields "Translation unavailable" when the text has Thai characters, so raw Thai
     * is never shown to an English user; text without Thai, such as "OK", passes through. A null
     * input becomes an empty string.
     */
    static String exact(boolean isEnglish, String value) {
        if (value == null) {
            return "";
        }
        if (!isEnglish) {
            return value;
        }
        String translated = EN.get(value);
        if (translated != null) {
            return translated;
        }
        return containsThai(value) ? "Translation unavailable" : value;
    }

    /**
     * Passes user or server data through without translation; only null is changed, into an empty
     * string.
     */
    static String data(String value) {
        return value == null ? "" : value;
    }

    static String keyed(String key) {
        return keyed(english, key);
    }

    /**
     * Looks the key up in the table for the chosen language. An unknown key comes back in
     * brackets, for example "[otp.unknown]", so a missing entry is visible on screen instead of
     * failing; a null key gives an empty string.
     */
    static String keyed(boolean isEnglish, String key) {
        if (key == null) {
            return "";
        }
        String value = (isEnglish ? KEY_EN : KEY_TH).get(key);
        return value == null ? "[" + key + "]" : value;
    }

    static String formatKey(String key, Object... args) {
        return formatKey(english, key, args);
    }

    /**
     * The key is resolved first, so an unknown key becomes the bracketed placeholder and is then
     * run through String.format like any other pattern.
     */
    static String formatKey(boolean isEnglish, String key, Object... args) {
        return format(isEnglish, keyed(isEnglish, key), args);
    }

    /**
     * Negative counts are clamped to zero, so -5 shows as "Resend code in 0 seconds". Exactly 1
     * uses the singular text with no number, and 30 becomes "Resend code in 30 seconds".
     */
    static String otpResendIn(long seconds) {
        long safe = Math.max(0L, seconds);
        if (safe == 1L) {
            return keyed(Key.OTP_RESEND_IN_ONE);
        }
        return formatKey(Key.OTP_RESEND_IN, safe);
    }

    static String formatExact(String pattern, Object... args) {
        return formatExact(english, pattern, args);
    }

    /**
     * The pattern is translated with exact before formatting, so a Thai pattern with no English
     * entry formats as "Translation unavailable" in English mode.
     */
    static String formatExact(boolean isEnglish, String pattern, Object... args) {
        return format(isEnglish, exact(isEnglish, pattern), args);
    }

    /**
     * Formats with the locale of the chosen language, turns a null argument array into an empty
     * one and returns "" for a null pattern. Any IllegalFormatException, such as a missing
     * argument or a %d given text, returns the raw pattern: CHECKOUT_TOTAL formatted with no
     * arguments shows "To pay ฿%s".
     */
    private static String format(boolean isEnglish, String pattern, Object... args) {
        if (pattern == null) {
            return "";
        }
        try {
            return String.format(locale(isEnglish), pattern, args == null ? new Object[0] : args);
        } catch (IllegalFormatException malformed) {
            return pattern;
        }
    }

    /**
     * Labels used by quantity. Thai uses one word for every count; English picks between its
     * singular and plural forms.
     */
    enum Unit {
        POINT("แต้ม", "point", "points"),
        CUP("แก้ว", "cup", "cups"),
        ITEM("รายการ", "item", "items"),
        ORDER("คำสั่งซื้อ", "order", "orders"),
        COUPON("คูปอง", "coupon", "coupons"),
        REWARD("รางวัล", "reward", "rewards"),
        MESSAGE("ข้อความ", "message", "messages"),
        SELLER("จุดขาย", "seller", "sellers"),
        MINUTE("นาที", "minute", "minutes"),
        HOUR("ชั่วโมง", "hour", "hours");

        final String thai;
        final String englishOne;
        final String englishMany;

        Unit(String thai, String englishOne, String englishMany) {
            this.thai = thai;
            this.englishOne = englishOne;
            this.englishMany = englishMany;
        }
    }

    static String quantity(long value, Unit unit) {
        return quantity(english, value, unit);
    }

    /**
     * English uses the singular only when the absolute value is exactly 1, so 1 gives "1 point",
     * while -1 gives "-1 point" and 0 gives "0 points". A null unit returns only the formatted
     * number, with no trailing space.
     */
    static String quantity(boolean isEnglish, long value, Unit unit) {
        if (unit == null) {
            return number(isEnglish, value);
        }
        String label = isEnglish ?
            (Math.abs(value) == 1L ? unit.englishOne : unit.englishMany) :
            unit.thai;
        return number(isEnglish, value) + " " + label;
    }

    static String number(long value) {
        return number(english, value);
    }

    /**
     * Uses an integer formatter with the locale's grouping, so 1234567 in English becomes
     * "1,234,567".
     */
    static String number(boolean isEnglish, long value) {
        return NumberFormat.getIntegerInstance(locale(isEnglish)).format(value);
    }

    static String number(double value) {
        return number(english, value);
    }

    /**
     * Shows up to two decimals and drops trailing zeros: 12.5 gives "12.5", 3.14159 gives "3.14"
     * and 10.0 gives "10", with thousands grouping as in the integer form.
     */
    static String number(boolean isEnglish, double value) {
        NumberFormat format = NumberFormat.getNumberInstance(locale(isEnglish));
        format.setMaximumFractionDigits(2);
        format.setMinimumFractionDigits(0);
        return format.format(value);
    }

    /**
     * English carries no country, while Thai is built as th-TH afresh on each call.
     */
    private static Locale locale(boolean isEnglish) {
        return isEnglish ? Locale.ENGLISH : new Locale("th", "TH");
    }

    /**
     * Scans for any character in the Thai Unicode block, U+0E00 to U+0E7F. A single match is
     * enough for legacy to try fragments and for exact to report a missing translation.
     */
    private static boolean containsThai(String value) {
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c >= '\u0E00' && c <= '\u0E7F') {
                return true;
            }
        }
        return false;
    }

    /**
     * Registers a phrase for translation by text rather than by key; registering the same Thai
     * text again replaces its earlier English.
     */
    private static void p(String th, String en) {
        EN.put(th, en);
    }

    /**
     * Writes both languages at once, which keeps the two key tables in step; a repeated key
     * overwrites its earlier texts in both tables.
     */
    private static void k(String key, String th, String en) {
        KEY_TH.put(key, th);
        KEY_EN.put(key, en);
    }

    /**
     * Dotted ids for the keyed lookups. The string value itself is the map key that k uses and
     * that callers pass, so changing a value changes the lookup key consistently on both sides.
     */
    static final class Key {
        static final String AUTH_CANCELLED = "auth.cancelled";
        static final String AUTH_EXPIRED = "auth.expired";
        static final String AUTH_FAILED = "auth.failed";
        static final String AUTH_UNAVAILABLE = "auth.unavailable";
        static final String AUTH_BROWSER_UNAVAILABLE = "auth.browser_unavailable";

        static final String CONSENT_LOADING = "consent.loading";
        static final String CONSENT_RETRY = "consent.retry";
        static final String CONSENT_RETRY_FAILED = "consent.retry_failed";
        static final String CONSENT_SAVE_FAILED = "consent.save_failed";
        static final String CONSENT_SAVING = "consent.saving";
        static final String CONSENT_CHOICE_REQUIRED = "consent.choice_required";
        static final String CONSENT_SERVICE_NOTIFICATIONS = "consent.service_notifications";
        static final String CONSENT_MARKETING_NOTIFICATIONS = "consent.marketing_notifications";
        static final String CONSENT_ALLOW_PUSH_SMS = "consent.allow_push_sms";
        static final String CONSENT_ALLOW_PUSH = "consent.allow_push";
        static final String CONSENT_EFFECTIVE_OFF = "consent.effective.off";
        static final String CONSENT_EFFECTIVE_PUSH_ON = "consent.effective.push_on";
        static final String CONSENT_EFFECTIVE_SMS_ON = "consent.effective.sms_on";
        static final String CONSENT_EFFECTIVE_SMS_PUSH_ON = "consent.effective.sms_push_on";
        static final String CONSENT_EFFECTIVE_PUSH_OS_OFF = "consent.effective.push_os_off";
        static final String CONSENT_EFFECTIVE_SMS_PUSH_OS_OFF = "consent.effective.sms_push_os_off";
        static final String CONSENT_OPEN_NOTIFICATION_SETTINGS = "consent.open_notification_settings";

        static final String OTP_LINKED_OTHER_TITLE = "otp.linked_other.title";
        static final String OTP_LINKED_OTHER_BODY = "otp.linked_other.body";
        static final String OTP_RECOVER_ACCOUNT = "otp.recover_account";
        static final String OTP_CHANGE_PHONE_TITLE = "otp.change_phone.title";
        static final String OTP_CURRENT_PHONE = "otp.current_phone";
        static final String OTP_CHANGE_NOTICE = "otp.change_notice";
        static final String OTP_EDIT_PHONE = "otp.edit_phone";
        static final String OTP_PHONE_REQUIRED = "otp.phone.required";
        static final String OTP_PHONE_INVALID = "otp.phone.invalid";
        static final String OTP_SEND_FAILED = "otp.send_failed";
        static final String OTP_SENDING = "otp.sending";
        static final String OTP_CODE_REQUIRED = "otp.code.required";
        static final String OTP_CODE_SIX_DIGITS = "otp.code.six_digits";
        static final String OTP_VERIFIED = "otp.verified";
        static final String OTP_VERIFYING = "otp.verifying";
        static final String OTP_EXPIRED = "otp.expired";
        static final String OTP_RATE_LIMITED = "otp.rate_limited";
        static final String OTP_HOURLY_LIMIT = "otp.hourly_limit";
        static final String OTP_INVALID = "otp.invalid";
        static final String OTP_ATTEMPTS_EXCEEDED = "otp.attempts_exceeded";
        static final String OTP_RESEND = "otp.resend";
        static final String OTP_RESEND_IN = "otp.resend_in";
        static final String OTP_RESEND_IN_ONE = "otp.resend_in_one";
        static final String OTP_RESENDING = "otp.resending";
        static final String OTP_RESENT = "otp.resent";
        static final String OTP_NETWORK_ERROR = "otp.network_error";
        static final String OTP_GENERIC_ERROR = "otp.generic_error";

        static final String CHECKOUT_REVIEW_TITLE = "checkout.review.title";
        static final String CHECKOUT_STOCK_CHANGED = "checkout.stock_changed";
        static final String CHECKOUT_ITEM_UNAVAILABLE = "checkout.item.unavailable";
        static final String CHECKOUT_ITEM_QUANTITY = "checkout.item.quantity";
        static final String CHECKOUT_ITEM_LINE_TOTAL = "checkout.item.line_total";
        static final String CHECKOUT_ITEMS_TITLE = "checkout.items.title";
        static final String CHECKOUT_SUBTOTAL = "checkout.subtotal";
        static final String CHECKOUT_COUPON_DISCOUNT = "checkout.coupon_discount";
        static final String CHECKOUT_DISCOUNT = "checkout.discount";
        static final String CHECKOUT_DELIVERY_FEE = "checkout.delivery_fee";
        static final String CHECKOUT_TOTAL = "checkout.total";
        static final String CHECKOUT_RETRY_QUOTE = "checkout.retry_quote";
        static final String CHECKOUT_PLACING_ORDER = "checkout.placing_order";
        static final String CHECKOUT_PLACE_ORDER = "checkout.place_order";

        static final String PROFILE_NAME_REQUIRED = "profile.name.required";
        static final String PROFILE_NAME_TOO_LONG = "profile.name.too_long";
        static final String PROFILE_SAVE_FAILED = "profile.save_failed";
        static final String PROFILE_SAVING = "profile.saving";

        static final String AUTH_REAUTH_REQUIRED_AGAIN = "auth.reauth.required_again";
        static final String AUTH_REAUTH_ACCOUNT_MISMATCH = "auth.reauth.account_mismatch";

        static final String NOTIFICATION_CHANNEL = "notification.channel";
        static final String NOTIFICATION_ORDER_TITLE = "notification.order.title";
        static final String NOTIFICATION_ORDER_BODY = "notification.order.body";
        static final String NOTIFICATION_ORDER_ASSIGNING_TITLE = "notification.order.assigning.title";
        static final String NOTIFICATION_ORDER_ASSIGNING_BODY = "notification.order.assigning.body";
        static final String NOTIFICATION_ORDER_RETRYING_TITLE = "notification.order.retrying.title";
        static final String NOTIFICATION_ORDER_RETRYING_BODY = "notification.order.retrying.body";
        static final String NOTIFICATION_ORDER_DRIVER_TITLE = "notification.order.driver.title";
        static final String NOTIFICATION_ORDER_DRIVER_BODY = "notification.order.driver.body";
        static final String NOTIFICATION_ORDER_PICKED_UP_TITLE = "notification.order.picked_up.title";
        static final String NOTIFICATION_ORDER_PICKED_UP_BODY = "notification.order.picked_up.body";
        static final String NOTIFICATION_ORDER_DELIVERED_TITLE = "notification.order.delivered.title";
        static final String NOTIFICATION_ORDER_DELIVERED_BODY = "notification.order.delivered.body";
        static final String NOTIFICATION_ORDER_CHANGED_TITLE = "notification.order.changed.title";
        static final String NOTIFICATION_ORDER_CHANGED_BODY = "notification.order.changed.body";
        static final String NOTIFICATION_CHAT_TITLE = "notification.chat.title";
        static final String NOTIFICATION_CHAT_BODY = "notification.chat.body";
        static final String NOTIFICATION_GENERIC_TITLE = "notification.generic.title";
        static final String NOTIFICATION_GENERIC_BODY = "notification.generic.body";

        private Key() {
        }
    }

}
