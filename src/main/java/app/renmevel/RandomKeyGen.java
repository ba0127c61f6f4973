package app.renmevel;

import java.security.SecureRandom;

/**
 * Random keys and ids drawn from a SecureRandom.
 */
public class RandomKeyGen {

    private static final String ALPHANUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    /**
     * length characters of alphabet; a null alphabet means letters and digits.
     */
    public static String generate(int length, String alphabet) {
        String chars = alphabet == null ? ALPHANUMERIC : alphabet;
        StringBuilder key = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            key.append(chars.charAt(random.nextInt(chars.length())));
        }
        return key.toString();
    }
}
