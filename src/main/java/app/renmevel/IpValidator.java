package app.renmevel;

/**
 * Checks that an address can be reported to the server.
 */
public class IpValidator {

    /**
     * A dotted IPv4 address of four numbers from 0 to 255. "0.0.0.0", which the Wi-Fi adapter
     * reports while it has no address, is not one.
     */
    public static boolean isValid(String ip) {
        if (ip == null || ip.equals("0.0.0.0")) {
            return false;
        }
        return ip.matches("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");
    }
}
