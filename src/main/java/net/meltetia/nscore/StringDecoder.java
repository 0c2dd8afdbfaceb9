/*
 * Splits the input into groups of three digits, turns each group into one byte and Base64-decodes
 * the resulting text.
 */
package net.meltetia.nscore;

import android.util.Base64;

public class StringDecoder {

    public static String decodeString(String s) {

        // One slot per three characters, rounded up: a 7-character input gives 3 groups, the last
        // holding 1 character.
        String[] t = new String[s.length()/3 + (s.length()%3 > 0?1:0)];

        int i = 0;
        int cnt = 0;
        while (i < s.length()) {
            t[cnt++] = s.substring(i, Math.min(s.length(), i + 3));

            i += 3;
        }

        byte[] b = new byte[t.length];

        for (int j = 0; j < t.length; j++) {
            b[j] = (byte) Integer.parseInt(t[j]);
        }

        return new String(Base64.decode(new String(b), 0));
    }
}
