/*
 * Strips all whitespace, so "a b\nc" becomes "abc"; null stays null.
 */
package com.zero.credit;

public class ObjectUtils {

    /*
     * 去掉空格、制表符和换行
     */
    public static String replaceBlank(String str) {
        return str == null ? null : str.replaceAll("\\s", "");
    }
}
