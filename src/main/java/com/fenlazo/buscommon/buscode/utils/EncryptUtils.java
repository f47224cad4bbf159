/*
 * Validates 18-character resident ID numbers in three steps: pattern, birth date, then weighted
 * check character. It returns false at the first failure.
 */
package com.fenlazo.buscommon.buscode.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 身份证号码校验
 */
public class EncryptUtils {

    // 前17位的加权因子
    private static final int[] WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    // 校验码（ISO 7064 MOD 11-2）
    private static final char[] CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};

    /**
     * 18位身份证号码：前17位数字，第7-14位为真实出生日期，最后一位为校验码（可为X）
     */
    public static boolean isIDNumber(String idNumber) {
        // The pattern rejects numbers of any other length, 15-digit ones included; only the last
        // place may be X or x.
        if (idNumber == null || !idNumber.matches("\\d{17}[\\dXx]")) {
            return false;
        }
        // Characters 7 to 14, at indexes 6 to 13, hold the birth date as yyyyMMdd.
        String birthday = idNumber.substring(6, 14);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects dates such as 20230230 instead of rolling them over into March.
        dateFormat.setLenient(false);
        try {
            Date birthDate = dateFormat.parse(birthday);
            if (birthDate.after(new Date())) {
                return false;
            }
        } catch (ParseException e) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idNumber.charAt(i) - '0') * WEIGHTS[i];
        }
        // The remainder indexes CHECK_CODES. A weighted sum of 189 gives 189 % 11 = 2, so the last
        // character must be X or x; a remainder of 0 needs 1.
        return Character.toUpperCase(idNumber.charAt(17)) == CHECK_CODES[sum % 11];
    }
}
