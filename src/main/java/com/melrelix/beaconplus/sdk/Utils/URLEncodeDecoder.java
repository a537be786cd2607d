package com.melrelix.beaconplus.sdk.Utils;

import java.io.ByteArrayOutputStream;

/**
 * URL compression of Eddystone-URL frames: one byte for the scheme, then the URL's characters,
 * where one byte below 0x0E stands for a common ending such as ".com/".
 */
public final class URLEncodeDecoder {

    private static final String[] SCHEMES = {"http://www.", "https://www.", "http://", "https://"};
    private static final String[] EXPANSIONS = {".com/", ".org/", ".edu/", ".net/", ".info/", ".biz/", ".gov/",
            ".com", ".org", ".edu", ".net", ".info", ".biz", ".gov"};

    private URLEncodeDecoder() {
    }

    /**
     * @return the scheme byte of the URL, or null when it starts with none of the four schemes
     */
    public static Byte encodeUriScheme(String url) {
        String lower = url.toLowerCase();
        // "http://www." is tried before "http://", so the longest scheme wins.
        for (int i = 0; i < SCHEMES.length; i++) {
            if (lower.startsWith(SCHEMES[i])) {
                return (byte) i;
            }
        }
        return null;
    }

    /**
     * @return scheme byte and compressed URL, or null for an unknown scheme or a character that
     * is not printable ASCII
     */
    public static byte[] encodeUri(String url) {
        Byte scheme = encodeUriScheme(url);
        if (scheme == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(scheme);
        int i = SCHEMES[scheme].length();
        while (i < url.length()) {
            int expansion = -1;
            for (int e = 0; e < EXPANSIONS.length && expansion < 0; e++) {
                if (url.startsWith(EXPANSIONS[e], i)) {
                    expansion = e;
                }
            }
            if (expansion >= 0) {
                out.write(expansion);
                i += EXPANSIONS[expansion].length();
            } else {
                char c = url.charAt(i++);
                if (c <= 0x20 || c >= 0x7F) {
                    return null;
                }
                out.write(c);
            }
        }
        return out.toByteArray();
    }

    /**
     * @param data scheme byte followed by the compressed URL
     * @return the URL, or "" for empty data or an unknown scheme
     */
    public static String decodeUrlFromUrlBytes(byte[] data) {
        if (data == null || data.length == 0 || (data[0] & 0xff) >= SCHEMES.length) {
            return "";
        }
        StringBuilder url = new StringBuilder(SCHEMES[data[0]]);
        for (int i = 1; i < data.length; i++) {
            int b = data[i] & 0xff;
            if (b < EXPANSIONS.length) {
                url.append(EXPANSIONS[b]);
            } else if (b > 0x20 && b < 0x7F) {
                url.append((char) b);
            }
        }
        return url.toString();
    }
}
