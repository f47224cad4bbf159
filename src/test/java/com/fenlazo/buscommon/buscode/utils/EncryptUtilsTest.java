/*
 * Checks that EncryptUtils.isIDNumber accepts 18-character numbers with a valid birth date and
 * check character, in either case of X. It must reject a number whose last character was changed,
 * one with an impossible date, and a 17-character input.
 */
package com.fenlazo.buscommon.buscode.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EncryptUtilsTest {

    @Test
    public void idNumberNeedsARealBirthDateAndTheCheckCharacter() {
        assertTrue(EncryptUtils.isIDNumber("370802199003073012"));
        assertTrue(EncryptUtils.isIDNumber("37080219900101123X"));
        assertTrue(EncryptUtils.isIDNumber("37080219900101123x"));
        // 1990-02-30 with a matching check digit
        assertFalse(EncryptUtils.isIDNumber("370802199002301239"));
        assertFalse(EncryptUtils.isIDNumber("370802199003073013"));
        assertFalse(EncryptUtils.isIDNumber("37080219900307301"));
    }
}
