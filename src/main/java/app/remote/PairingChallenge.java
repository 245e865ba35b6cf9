/*
 * Answers a pairing challenge by reading param-challenge from a message, appending a fixed key
 * string and returning the Base64 of the SHA-1 digest. The key string comes from buildSecret,
 * which turns a table of hex codes into characters and runs them through transformDigits, where
 * mapHexDigit remaps each uppercase hex digit.
 */
package app.remote;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class PairingChallenge {
    private String computeSha1(String input) throws NoSuchAlgorithmException {
        if (input != null) {
            MessageDigest sha1Digest = MessageDigest.getInstance("SHA-1");
            // Challenge and key are hashed together as one UTF-8 string; NO_WRAP keeps the Base64
            // result on a single line with no trailing newline.
            sha1Digest.update((input + buildSecret()).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(sha1Digest.digest(), Base64.NO_WRAP);
        }
        throw new NullPointerException("Input must not be null");
    }

    private String buildSecret() {
        // Hex-encoded characters of the shared pairing secret
        final String[] hexValues = new String[]{"30", "30", "30", "30", "30", "30", "30", "30", "2D", "30", "30", "30", "30", "2D", "30", "30", "30", "30", "2D", "30", "30", "30", "30", "2D", "30", "30", "30", "30", "30", "30", "30", "30", "30", "30", "30", "30"};
        StringBuilder sb = new StringBuilder();
        for (final String hexValue: hexValues) {
            final int asciiValue = Integer.parseInt(hexValue, 16);
            final char asciiCharacter = (char) asciiValue;
            sb.append(asciiCharacter);
        }
        return transformDigits(sb.toString());
    }

    private char mapHexDigit(char ch) {
        boolean isIntDigit = '0' <= ch && ch <= '9';
        if (isIntDigit) {
            // Subtraction binds before the mask, so a digit d maps to (24 - d) & 0xF: '7' gives 17
            // & 15 = 1, which becomes '1'.
            int code24 = 24 - (ch - '0') & 0xF;
            return (char) (code24 < 10 ? code24 + 48 : code24 + 55);
        }

        boolean isHexDigit = 'A' <= ch && ch <= 'F';
        if(isHexDigit) {
            // Letters use their hex value, so 'A' (10) gives 14 and maps to 'E'; lowercase letters
            // and any other character fall through unchanged.
            int offset24 = 24 - (ch - 'A' + 10) & 0xF;
            return (char) (offset24 < 10 ? offset24 + 48 : offset24 + 55);
        }
        return ch;
    }

    private String transformDigits(final String input) {
        StringBuilder result = new StringBuilder();
        for (final char ch : input.toCharArray()) {
            final char mapped = mapHexDigit(ch);
            result.append(mapped);
        }
        return result.toString();
    }

    public String computeResponse(JSONObject msg) throws NoSuchAlgorithmException, JSONException {
        // getString throws JSONException when the key is absent.
        String challenge = msg.getString("param-challenge");
        return computeSha1(challenge);
    }
}
