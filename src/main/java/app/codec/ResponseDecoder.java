package app.codec;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * The activation endpoints answer form-encoded text (as the app sends its queries); this turns it
 * back into plain text.
 */
public class ResponseDecoder {

    /**
     * Text that is not validly encoded comes back unchanged.
     */
    public static String decode(String response) {
        try {
            return URLDecoder.decode(response, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return response;
        }
    }
}
