/*
 * String helpers that accept null, which counts as empty for the emptiness and length checks.
 */
package cn.calvoro.ipcall.util;

import android.telephony.PhoneNumberUtils;

public final class Strings {

    public static final String NULL = null;
    public static final String EMPTY = "";
    
    Strings() {
    }
    
    public static boolean isEmpty(final String str) {
        return ((str == null) || (str.length() == 0));
    }
    
    public static boolean notEmpty(final String str) {
        return !isEmpty(str);
    }
    
    /**
     * True when both are null or both hold the same characters; null compared with "" is false.
     */
    public static boolean equals(final String left, final String right) {
        return (((left != NULL) && left.equals(right))
                || ((left == NULL) && (right == NULL)) || (Strings.EMPTY.equals(left) && Strings.EMPTY
                .equals(right)));
    }
    
    public static boolean notEquals(final String left, final String right) {
        return !equals(left, right);
    }
    
    
    /**
     * Null or empty input gives false; otherwise every character must pass
     * PhoneNumberUtils.isISODigit, so "+86" fails on the plus sign.
     */
    public static boolean isISODigits(final String num) {
        if (!isEmpty(num)) {
            for (int i = 0; i < num.length(); i++) {
                if (!PhoneNumberUtils.isISODigit(num.charAt(i))) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
    
    
    /**
     * Returns failValue for null, empty or unparsable input: "42" gives 42, and "4a" gives
     * failValue.
     */
    public static int parseInt(final String src, int failValue) {
        if (!isEmpty(src)) {
            try {
                failValue = Integer.parseInt(src);
            } catch (Exception ignored) {
                Exceptions.ignore(ignored);
            }
        }
        return failValue;
    }
    
    
    /**
     * Null counts as length 0 instead of throwing.
     */
    public static int length(final String str) {
        return isEmpty(str) ? 0 : str.length();
    }
    
    
}
