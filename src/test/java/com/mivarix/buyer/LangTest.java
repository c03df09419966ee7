/*
 * Unit tests of Lang: every key in Lang.Key has Thai and English text, and missing keys or bad
 * format arguments fall back without throwing. Further cases show that t translates whole strings
 * before fragments while exact takes whole strings only, and cover the OTP countdown sentence,
 * quantities with units and number formatting in both languages.
 */
package com.mivarix.buyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Test;

public class LangTest {
    @Test
    public void everyKeyHasThaiAndEnglishText() throws IllegalAccessException {
        // Walks every String constant by reflection; a text starting with "[" is how keyed marks a
        // missing key, as "[no.such.key]" shows below.
        for (Field field : Lang.Key.class.getDeclaredFields()) {
            if (field.getType() != String.class) continue;
            String key = (String) field.get(null);
            assertFalse(key, Lang.keyed(false, key).startsWith("["));
            assertFalse(key, Lang.keyed(true, key).startsWith("["));
        }
    }

    @Test
    public void keyedAndFormatFallBackInsteadOfThrowing() {
        assertEquals("[no.such.key]", Lang.keyed(true, "no.such.key"));
        assertEquals("", Lang.keyed(true, null));
        // "soon" does not fit %d, so the unformatted English template comes back in place of an
        // exception.
        assertEquals("Resend code in %d seconds", Lang.formatKey(true, Lang.Key.OTP_RESEND_IN, "soon"));
    }

    @Test
    public void translationTakesWholeStringsThenFragments() {
        // Lang.english is static, so it is reset in finally for the tests that expect Thai.
        Lang.english = true;
        try {
            assertEquals("Signed in", Lang.t("เข้าสู่ระบบแล้ว"));
            // A string with no known whole or fragment text comes back unchanged.
            assertEquals("SX-7 ok", Lang.t("SX-7 ok"));
            assertEquals("Order status SX-7", Lang.t("สถานะคำสั่งซื้อ SX-7"));
            // exact takes only whole strings, so the same input that t translated by fragment
            // gives the unavailable text.
            assertEquals("Translation unavailable", Lang.exact("สถานะคำสั่งซื้อ SX-7"));
            assertEquals("Menu", Lang.exact("เมนู"));
        } finally {
            Lang.english = false;
        }
    }

    @Test
    public void otpResendInHasASingularSentenceAndClampsNegatives() {
        // The count 1 uses a word sentence, other counts use the digits, and -3 is clamped to 0.
        assertEquals("ส่งรหัสอีกครั้งได้ในอีกหนึ่งวินาที", Lang.otpResendIn(1));
        assertEquals("ส่งรหัสอีกครั้งได้ใน 5 วินาที", Lang.otpResendIn(5));
        assertEquals("ส่งรหัสอีกครั้งได้ใน 0 วินาที", Lang.otpResendIn(-3));
    }

    @Test
    public void quantityAndNumbersFollowTheLanguage() {
        assertEquals("1 cup", Lang.quantity(true, 1, Lang.Unit.CUP));
        assertEquals("3 cups", Lang.quantity(true, 3, Lang.Unit.CUP));
        assertEquals("3 แก้ว", Lang.quantity(false, 3, Lang.Unit.CUP));
        assertEquals("1,234,567", Lang.number(true, 1234567L));
        assertEquals("1,234,567", Lang.number(false, 1234567L));
        // At most two decimals: 2.125 prints as 2.12, 3.0 drops its fraction, and grouping commas
        // appear in both languages.
        assertEquals("2.12", Lang.number(true, 2.125));
        assertEquals("3", Lang.number(false, 3.0));
        assertEquals("1,212.5", Lang.number(false, 1212.5));
    }
}
