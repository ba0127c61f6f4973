package app.renmevel;

/**
 * The app's flags, keys and fixed texts.
 */
public class AppConfig {

    /** Prints stack traces of caught exceptions. */
    public static boolean debug = false;
    /** Launch-code activations go to the encrypted Generic endpoint. */
    public static boolean encryptionEnabled = true;
    /** False while a PIN stands in for the fingerprint. */
    public static boolean useFingerprint = true;
    /** The OTP list opens locked (with finger protect on) until a scan succeeds once. */
    public static boolean showScanner = true;
    public static boolean multiTokenEnabled = false;
    public static boolean lowMemory = false;

    /** "sp" preference holding the synced seeds (SeedInfo list as JSON). */
    public static final String TOKENS_KEY = "tokens";

    public static final String registerSensorText = "Register External Sensor";

    public static final String eulaText = "This app keeps your sign-in tokens on this device and answers the sign-in"
            + " requests of your organisation's server. It sends the server this device's id, its network address"
            + " and your answers, and nothing else. Keep your phone locked: anyone holding it unlocked can approve"
            + " requests. The app is provided as is, without warranty of any kind. By tapping Accept you agree to"
            + " these terms.";

    public static final String helpAcceptMail = "Accept lets this sign-in go ahead. With finger protect on, your"
            + " fingerprint is asked first. You can then choose to be asked again next time.";
    public static final String helpDenyMail = "Deny refuses this sign-in. Use it when you did not sign in yourself.";
    public static final String helpTrustNet = "Trusting this Wi-Fi network tells the server that sign-ins from it"
            + " are yours, so they are no longer asked about.";
    public static final String helpUpdateMail = "Update sends your phone's current network address to the server,"
            + " so that sign-ins from this network are let through. Update and launch also opens your mail app.";
}
