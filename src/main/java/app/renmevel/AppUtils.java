/*
 * Bundles assorted helpers behind a lazily created singleton and static methods: regex input
 * checks, time-based one-time codes, image rotation, cropping and storage, date-string reshaping,
 * XML reading and device checks. Every SharedPreferences value here lives in the private file
 * "My_Pref", so each getter and setter pair must agree on its key. generateOtp reads the clock
 * offset stored by setOffset on every call. The profile-image methods all use profile.jpg in the
 * private imageDir directory.
 */
package app.renmevel;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import model.AccountItem;

public class AppUtils {

    private static AppUtils instance = null;
    String tag = AppUtils.class.getSimpleName();
    /**
     * Static, so the setter and getter of every instance share this one value.
     */
    public static AccountItem callbackHandler;

    private AppUtils() {
    }


    // Regular Expression
    public boolean isValidIpAddress(String ip) {
        Pattern p = Pattern.compile("^([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])\\." + "([01]?\\d\\d?|2[0-4]\\d|25[0-5])$");
        Matcher m = p.matcher(ip);
        return m.matches();
    }

    // Regular Expression
    public boolean isValidDomain(String domain) {

        // Needs at least one dot and a final label of two or more letters: "example.com" matches,
        // while "localhost" and "host.c0m" do not.
        Pattern p = Pattern.compile("^[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*(\\.[A-Za-z]{2,})$");
        Matcher m = p.matcher(domain);
        return m.matches();
    }


    /**
     * A port number from 1 to 65535.
     */
    public boolean isValidPort(String port) {
        // The regex runs first, so parseInt sees at most five digits and cannot overflow; the
        // range check then rejects "0" and "65536".
        return port != null && port.matches("\\d{1,5}") && Integer.parseInt(port) >= 1 && Integer.parseInt(port) <= 65535;
    }

    /**
     * A licence key: letters, digits and dashes, not empty.
     */
    public boolean isValidLicenseKey(String licenseKey) {
        return licenseKey != null && licenseKey.matches("[A-Za-z0-9-]+");
    }

    // Accepts every input
    public boolean isValid(String emailAddress) {
        return true;
    }

    /**
     * Returns the code, the seconds left in the current interval and the unit "secs". Any
     * exception, such as a non-numeric or zero interval, is logged and yields three empty strings
     * instead.
     */
    public static String[] generateOtp(Context context, String secretKey, String interval) {
        // The decoded bytes pass through a String in the platform default charset before they
        // reach the generator.
        byte[] data = Base64.decode(secretKey, Base64.NO_WRAP);
        String secret = new String(data);

        String[] arr = new String[3];
        try {
            // Create getTime() with offset
            final long time = (System.currentTimeMillis() / 1000L) - getOffset(context);

            // Number of OTP digits
            final int digits = 6;

            // Create custom setting
            final int publicTime = 0;
            final long publicInterval = Long.valueOf(interval);

            final long currentInterval = time - publicTime;

            // Example with interval 30 and a corrected time of 1000: the index is 33 and the
            // remainder 10, so 20 seconds are left. Every call within one interval passes the same
            // index.
            final long intervalIndex = currentInterval / publicInterval;

            final long offset = (currentInterval) % publicInterval;

            final long intervalLeft = publicInterval - offset;

            // Generate OTP code and interval
            final String otpCode = OtpGenerator.generate(secret.getBytes(),
                    intervalIndex,
                    digits,
                    false, -1);

            arr[0] = otpCode;
            arr[1] = String.valueOf(intervalLeft);
            arr[2] = "secs";

        } catch (Exception e) {
            arr[0] = "";
            arr[1] = "";
            arr[2] = "";
            Logger.logError(AppUtils.class.getName(), "createOTP", e.getMessage());
        }

        return arr;
    }

    /**
     * The first call creates the instance, and later calls return that same one.
     */
    public static AppUtils getInstance() {
        if (instance == null) instance = new AppUtils();
        return instance;
    }

    /**
     * Returns "" until saveRegId stores an id.
     */
    public String getRegId(Context context) {

        SharedPreferences pref = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return pref.getString("regId", "");
    }


    /**
     * Decodes the image and turns it upright from its EXIF orientation. When a turn was needed,
     * the file is overwritten with the turned pixels as PNG, so the stored image matches the
     * result. Returns null on IOException; other failures, such as a file that cannot be decoded,
     * propagate to the caller.
     */
    public static Bitmap loadRotatedBitmap(String imagePath) {
        try {
            BitmapFactory.Options options = null;

            // Decode image size
            options = new BitmapFactory.Options();
            // This bounds pass only fills outWidth and outHeight, which serve as the crop size
            // below, without allocating pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(imagePath, options);

            // Decode the full image
            Bitmap loadedBitmap = BitmapFactory.decodeFile(imagePath, new BitmapFactory.Options());


            ExifInterface exifReader = new ExifInterface(imagePath);
            String attr = exifReader.getAttribute(ExifInterface.TAG_ORIENTATION);

            int exifOrientation = (attr != null) ? Integer.parseInt(attr) : 1; // set the ExifInterface.ORIENTATION_NORMAL as default.
            int rotationAngle = 0;
            // Only these three values rotate; mirrored orientations load as decoded.
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90)
                rotationAngle = 90;
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180)
                rotationAngle = 180;
            if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                rotationAngle = 270;


            Log.e("Robin", "Rotation = " + rotationAngle);

            Matrix matrix = new Matrix();
            matrix.setRotate(rotationAngle, (float) loadedBitmap.getWidth() / 2, (float) loadedBitmap.getHeight() / 2);

            // With a 90 or 270 degree matrix, the result has its width and height swapped.
            Bitmap rotatedBitmap = Bitmap.createBitmap(loadedBitmap, 0, 0, options.outWidth, options.outHeight, matrix, true);

            if (rotationAngle != 0) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                rotatedBitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, out);
                byte[] bitmapdata = out.toByteArray();
                FileOutputStream fos = new FileOutputStream(new File(imagePath));
                fos.write(bitmapdata);
                fos.flush();
                fos.close();
            }

            return rotatedBitmap;
        } catch (IOException e) {
            if (AppConfig.debug) e.printStackTrace();

        }
        return null;
    }

    public void setCallbackHandler(AccountItem handler) {
        callbackHandler = handler;
    }

    public AccountItem getCallbackHandler() {
        return callbackHandler;
    }

    public void saveRegId(Context context, String regId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
        editor.putString("regId", regId);
        editor.commit();
    }

    /**
     * Writes PNG data into profile.jpg under imageDir, which getDir creates if needed. Failures
     * while opening or compressing are only printed when AppConfig.debug is set, so only an
     * IOException from close reaches the caller.
     */
    public static void saveProfileImage(Context context, Bitmap bitmap) throws IOException {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath = new File(directory, "profile.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        } finally {
            if (fos != null) fos.close();
        }

    }

    /**
     * Same as saveProfileImage, but the file is bg.jpg.
     */
    public static void saveBackgroundImage(Context context, Bitmap bitmap) throws IOException {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath = new File(directory, "bg.jpg");

        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(mypath);
            // Use the compress method on the BitMap object to write image to the OutputStream
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        } finally {
            if (fos != null) fos.close();
        }

    }

    /**
     * Any exception while checking counts as no image.
     */
    public static boolean hasProfileImage(Context context) {
        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);
        try {
            File mypath = new File(directory + "/profile.jpg");
            if (mypath.exists())
                return true;
        } catch (Exception e) {
        }

        return false;

    }

    /**
     * Returns null when the file is missing or cannot be read, and may rewrite the file upright
     * through loadRotatedBitmap.
     */
    public static Bitmap loadProfileImage(Context context) {

        ContextWrapper cw = new ContextWrapper(context);
        File directory = cw.getDir("imageDir", Context.MODE_PRIVATE);

        File mypath = new File(directory, "profile.jpg");
        Bitmap bitmap = null;
        try {
            bitmap = loadRotatedBitmap(mypath.getAbsolutePath());
            return bitmap;
        } catch (Exception e) {
            if (AppConfig.debug) e.printStackTrace();
        }


        return null;

    }

    /**
     * Stretches the whole source to width by height, ignoring its aspect ratio, and keeps a
     * centred circle. The rest stays transparent because a new ARGB_8888 bitmap starts cleared.
     * For 100 by 80, the circle is centred at (49.5, 39.5) with radius 40, which leaves bands of
     * about 10 pixels on the left and right.
     */
    public static Bitmap cropToCircle(Bitmap bitmap, int width, int height) {
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);


        Path path = new Path();
        path.addCircle(((float) width - 1) / 2, ((float) height - 1) / 2, (Math.min(((float) width), ((float) height)) / 2), Path.Direction.CCW);

        canvas.clipPath(path);

        canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), new Rect(0, 0, width, height), null);
        return output;
    }

    /**
     * Returns "" when nothing was saved or when saveNotification was given null.
     */
    public static String getSavedNotification(Context context) {

        SharedPreferences pref = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return pref.getString("saveNotification", "");
    }

    public static void saveNotification(Context context, JSONObject json) {

        SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
        editor.putString("saveNotification", json != null ? json.toString() : "");
        editor.commit();
    }

    /**
     * Stores the seconds that generateOtp subtracts from the device time; getOffset returns 0
     * until this is called.
     */
    public static void setOffset(Context context, long offset) {

        SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
        editor.putLong("Offset", offset);
        editor.commit();
    }

    public static Long getOffset(Context context) {

        SharedPreferences pref = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return pref.getLong("Offset", 0);
    }

    /**
     * "Sept" comes before "Sep" because convertMonthDate takes the first entry contained in the
     * input; in the other order, a "Sept" input would leave a stray "t" before the day.
     */
    String[] months = {"Jan",
            "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sept", "Sep", "Oct", "Nov", "Dec"};

    /**
     * For text such as "... GMT Mar 5, <year>", returns "<year>-03-05". After the first "GMT", the
     * fields are the month, the day with its last character dropped, and the year. Missing fields
     * throw an index exception, not ParseException.
     */
    public String parseHttpDate(String date) throws ParseException {
        String[] parts = date.split("GMT");
        String spilitDate = parts[1].trim();
        parts = spilitDate.split(" ");
        String month = parts[0];

        String tempStr = parts[1];
        String day = tempStr.substring(0, tempStr.length() - 1);
        String year = parts[2];


        Calendar cal = Calendar.getInstance();
        // Parsed with the default locale; Calendar.MONTH is zero-based, hence the + 1.
        SimpleDateFormat inputFormat = new SimpleDateFormat("MMM");
        Date d = inputFormat.parse(month);
        cal.setTime(d);
        int monthInt = cal.get(Calendar.MONTH) + 1;
        Logger.logInfo(tag, "spilitDate", "monthInt" + monthInt);
        String dateInString = "";
        String monthString = String.valueOf(monthInt);
        if (monthString.trim().length() <= 1) monthString = "0" + monthString;

        if (day.trim().length() <= 1) day = "0" + day;
        dateInString = year + "-" + monthString + "-" + day;
        Logger.logInfo(tag, "spilitDate", "dateInString" + dateInString);
        return dateInString;
    }

    /**
     * For "Mar 5, <year>", returns "<year>-03-05" by splitting around the first months entry found
     * and then on the comma. A null input returns "". When no entry is found, parsing the empty
     * monthPara throws ParseException.
     */
    public String convertMonthDate(String inputDate) throws ParseException {
        String dateInString = "";
        if (inputDate != null) {
            String monthPara = "";
            for (int index = 0; index < months.length; index++) {
                if (inputDate.contains(months[index])) {
                    monthPara = months[index];
                    break;
                }
            }

            if (monthPara != null) {
                Calendar cal = Calendar.getInstance();
                SimpleDateFormat inputFormat = new SimpleDateFormat("MMM");
                Date d = inputFormat.parse(monthPara);
                cal.setTime(d);
                int monthInt = cal.get(Calendar.MONTH) + 1;
                String[] parts = inputDate.split(monthPara);
                String[] dayAndYear = null;
                if (parts != null) dayAndYear = parts[1].split(",");
                String monthString = String.valueOf(monthInt);
                if (monthString.trim().length() <= 1) monthString = "0" + monthString;
                // The trimmed length is tested but the untrimmed " 5" is padded, giving "0 5"; the
                // space removal below turns it into "05".
                if (dayAndYear[0].trim().length() <= 1) dayAndYear[0] = "0" + dayAndYear[0];
                dateInString = dayAndYear[1] + "-" + monthString + "-" + dayAndYear[0];
                dateInString = dateInString.trim();
                dateInString = dateInString.replace(" ", "");
            }
        }

        return dateInString;
    }

    public boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    /**
     * Read-only media counts only when write access is not required; any other state returns
     * false.
     */
    public static boolean isExternalStorageAvailable(boolean reqWriteAccess) {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) return true;
        else if (!reqWriteAccess && Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
            return true;
        return false;
    }

    /**
     * Returns 0 until a stage has been stored.
     */
    public int getDeleteExpiredTokenStage(Context context) {
        SharedPreferences pref = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE);
        return pref.getInt("DeleteExpiredTokenStage", 0);
    }

    public void setDeleteExpiredTokenStage(Context context, int stage) {
        SharedPreferences.Editor editor = context.getSharedPreferences("My_Pref", Context.MODE_PRIVATE).edit();
        editor.putInt("DeleteExpiredTokenStage", stage);
        editor.commit();
    }

    /**
     * External entities are switched off when the parser supports those features; otherwise
     * parsing goes on with the defaults. Malformed XML or a null string returns null rather than
     * throwing.
     */
    public Document parseXml(String xml) {
        Document doc = null;

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Do not resolve external entities
        try {
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // the parser does not support these features
        }
        try {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            is.setCharacterStream(new StringReader(xml));

            doc = db.parse(is);

        } catch (Exception e) {
            return null;
        }
        // return DOM
        return doc;
    }

    /**
     * Uses the first descendant with that tag name. When there is none, item(0) is null and the
     * result is "".
     */
    public String getElementText(Element parent, String elementName) {
        return getNodeText(parent.getElementsByTagName(elementName).item(0));
    }

    /**
     * Returns only the first direct TEXT_NODE child, so <a>x<b/>y</a> gives "x". CDATA and nested
     * text are skipped, and a null node or one with no text child gives "".
     */
    public final String getNodeText(Node node) {
        String nodeValue = "";
        if (node != null) {
            if (node.hasChildNodes()) {
                Node child = node.getFirstChild();
                while (child != null) {
                    if (child.getNodeType() == Node.TEXT_NODE) {
                        nodeValue = child.getNodeValue();
                        return nodeValue;
                    }
                    child = child.getNextSibling();
                }
            }
        }
        return nodeValue;
    }

    /**
     * Because of setCancelable(false), back presses and outside touches do not close the dialog;
     * only OK does.
     */
    public void showAlert(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Notification");
        builder.setMessage(message).setCancelable(false).setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();


                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * True as soon as any network reports CONNECTED; no manager or no networks gives false.
     */
    public boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // test for connection
        if (cm != null) {
            NetworkInfo[] info = cm.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++)
                    if (info[i].getState() == NetworkInfo.State.CONNECTED)
                        return true;
            }
        }

        return false;
    }

    public boolean isNumeric(String s) {

        // After trimming, allows an optional minus, digits and an optional fraction: " -12.5 "
        // passes, while "1.", ".5", "+1" and "1e3" fail. A null s throws.
        return s.trim().matches("-?\\d+(\\.\\d+)?");
    }
}
