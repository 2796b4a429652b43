package com.ralrarex.approovsdk;

import java.util.Base64;

// base64 encoding, and decoding of either the standard or the url alphabet, padded or not
class Base64Util {

    /** Decode base64 text
     * @param text
     *   the standard or url-safe base64 text, with or without padding
     * @return the decoded bytes, or null if the text is not base64
     */
    static byte[] decode(String text) {
        if (text == null)
            return null;
        String standard = text.replace('-', '+').replace('_', '/');
        while (standard.endsWith("="))
            standard = standard.substring(0, standard.length() - 1);
        try {
            return Base64.getDecoder().decode(standard);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    // encode as standard base64 with no line breaks, which is safe in a header
    static String encode(byte[] data) {
        return (data == null) ? null : Base64.getEncoder().encodeToString(data);
    }
}
