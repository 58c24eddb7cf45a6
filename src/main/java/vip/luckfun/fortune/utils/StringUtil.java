/*
 * isNullString treats null, empty and "null" in any case as missing; wrap maps null to an empty
 * string.
 */
package vip.luckfun.fortune.utils;

public class StringUtil {
    private StringUtil() {
    }

    public static boolean isNullString(String str) {
        return str == null || str.length() == 0 || "null".equalsIgnoreCase(str);
    }

    public static String wrap(String temp) {
        return temp == null ? "" : temp;
    }
}
