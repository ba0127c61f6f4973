package app.renmevel;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HOTP (RFC 4226): an HMAC-SHA1 of the moving factor, truncated to a number of digits. With the
 * time step index as the moving factor this is TOTP (RFC 6238).
 */
public class OtpGenerator {

    private static final int[] DIGITS_POWER = {1, 10, 100, 1000, 10000, 100000, 1000000, 10000000, 100000000};

    /**
     * truncationOffset from 0 to 15 picks the four bytes to use; any other value uses the dynamic
     * truncation of the RFC. addChecksum appends a Luhn check digit.
     */
    public static String generate(byte[] secret, long movingFactor, int codeDigits, boolean addChecksum,
                                  int truncationOffset) throws NoSuchAlgorithmException, InvalidKeyException {
        byte[] text = new byte[8];
        for (int i = text.length - 1; i >= 0; i--) {
            text[i] = (byte) (movingFactor & 0xff);
            movingFactor >>= 8;
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret, "RAW"));
        byte[] hash = mac.doFinal(text);

        int offset = hash[hash.length - 1] & 0xf;
        if (truncationOffset >= 0 && truncationOffset < hash.length - 4) {
            offset = truncationOffset;
        }
        int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
                | ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
        long otp = binary % DIGITS_POWER[codeDigits];
        int digits = codeDigits;
        if (addChecksum) {
            otp = otp * 10 + luhnDigit(otp, codeDigits);
            digits++;
        }
        StringBuilder result = new StringBuilder(Long.toString(otp));
        while (result.length() < digits) {
            result.insert(0, '0');
        }
        return result.toString();
    }

    private static int luhnDigit(long number, int digits) {
        int total = 0;
        boolean doubled = true;
        for (int i = 0; i < digits; i++, number /= 10) {
            int digit = (int) (number % 10);
            if (doubled) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            total += digit;
            doubled = !doubled;
        }
        return (10 - total % 10) % 10;
    }
}
