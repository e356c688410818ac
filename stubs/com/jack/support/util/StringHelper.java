// Stand-in for the maker's string helper (com.jack.support.util.StringHelper): a file-name-safe,
// stable name for a url, computed for real.
package com.jack.support.util;

public class StringHelper {

    /**
     * Letters, digits, '.', '-' and '_' are kept; every other character becomes '_'. A hex hash
     * of the whole url is appended so that urls differing only in replaced characters stay apart.
     */
    public static String toFileName(String url) {
        if (url == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(url.length() + 9);
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '.' || c == '-' || c == '_') {
                sb.append(c);
            } else {
                sb.append('_');
            }
        }
        if (sb.length() > 120) {
            sb.setLength(120);
        }
        sb.append('_').append(Integer.toHexString(url.hashCode()));
        return sb.toString();
    }
}
