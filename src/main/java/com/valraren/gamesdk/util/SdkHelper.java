package com.valraren.gamesdk.util;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers of the SDK: the encrypted config file, formats, images, accounts and device checks.
 */
public final class SdkHelper {
    private static final String TAG = "SdkHelper";
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * This is the AES block size. Every file starts with this many IV bytes.
     */
    private static final int IV_LENGTH = 16;
    /**
     * The patterns are tried in this order, and the first one that parses strictly wins.
     */
    private static final String[] SERVER_DATE_FORMATS = {"yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd HH:mm:ss"};
    private static final String DISPLAY_DATE_FORMAT = "HH:mm dd/MM/yyyy";
    /**
     * onRequestPermissionsResult receives this code for the GET_ACCOUNTS prompt.
     */
    private static final int REQUEST_ACCOUNTS_PERMISSION = 108;

    /** Folder (ending with a separator) where the SDK keeps pictures it takes, e.g. the avatar photo. */
    public static String dataDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
            .getAbsolutePath() + File.separator;

    private SdkHelper() {
    }

    // ---- files ----

    /** The package-named folder under external storage: Android/data/&lt;pkg&gt;/files. */
    private static File folderOf(String packageName) {
        // Built under the external storage root, so package a.b gives
        // <root>/Android/data/a.b/files.
        return new File(Environment.getExternalStorageDirectory(),
                "Android" + File.separator + "data" + File.separator + packageName + File.separator + "files");
    }

    /**
     * Writes data to fileName in the package's folder, encrypted with AES/CBC under a key derived from the
     * package name. The file holds Base64(IV followed by the cipher text).
     */
    public static void writeEncryptedToFolder(String data, String packageName, String fileName) {
        try {
            byte[] iv = new byte[IV_LENGTH];
            // Each write gets a fresh random IV, so the same data written twice gives different
            // files. The reader takes the IV back from the first 16 bytes.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, keyOf(packageName), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // The layout is IV then cipher text. For example, 20 bytes of text pad to 32, so
            // content is 48 bytes, which is 64 Base64 characters.
            byte[] content = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, content, 0, iv.length);
            System.arraycopy(encrypted, 0, content, iv.length, encrypted.length);
            // NO_WRAP keeps the file on one line and matches the NO_WRAP decode on read.
            writeFile(packageName, fileName, Base64.encode(content, Base64.NO_WRAP));
        } catch (GeneralSecurityException | IOException e) {
            // Failures are logged and go no further, so the caller gets no signal.
            Log.e(TAG, "Cannot write " + fileName + ": " + e);
        }
    }

    /** Reads back what writeEncryptedToFolder wrote; null when the file is missing or cannot be decrypted. */
    public static String readEncryptedFromFolder(String packageName, String fileName) {
        String text = readFile(packageName, fileName);
        if (text == null) {
            return null;
        }
        try {
            byte[] content = Base64.decode(text, Base64.NO_WRAP);
            // Content no longer than the IV holds no cipher text, so it is treated like a missing
            // file.
            if (content.length <= IV_LENGTH) {
                return null;
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The key and IV must match the write: the same package name, and the first 16 bytes
            // of the content.
            cipher.init(Cipher.DECRYPT_MODE, keyOf(packageName), new IvParameterSpec(content, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(content, IV_LENGTH, content.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "Cannot decrypt " + fileName + ": " + e);
            return null;
        }
    }

    /** Reads fileName from the package's folder as it is on disk; null when it is missing. */
    static String readFile(String packageName, String fileName) {
        File file = new File(folderOf(packageName), fileName);
        // Also returns null when the path is a folder.
        if (!file.isFile()) {
            return null;
        }
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            Log.e(TAG, "Cannot read " + fileName + ": " + e);
            return null;
        }
    }

    private static void writeFile(String packageName, String fileName, byte[] content) throws IOException {
        File folder = folderOf(packageName);
        // The existing folder is checked first because mkdirs also returns false when the folder
        // is already there.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("cannot create " + folder);
        }
        // Any existing file of that name is overwritten.
        try (FileOutputStream out = new FileOutputStream(new File(folder, fileName))) {
            out.write(content);
        }
    }

    private static SecretKeySpec keyOf(String packageName) throws GeneralSecurityException {
        // The AES-128 key is the first 16 bytes of the SHA-256 of the package name, so a given
        // package name always gives the same key.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(packageName.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** A new file name for a photo: IMG_yyyyMMdd_HHmmss.jpg. */
    public static String createImageFileName() {
        // Names have one-second resolution, so two calls in the same second give the same name.
        // Locale.US keeps the digits ASCII whatever the device locale.
        return "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
    }

    // ---- app and device ----

    /** The Facebook app id from the manifest meta-data com.facebook.sdk.ApplicationId; null when absent. */
    public static String getFacebookAppId(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            return metaData != null ? metaData.getString("com.facebook.sdk.ApplicationId") : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * Google's userinfo address, to which the OAuth token is appended: manifest meta-data
     * "com.valraren.gamesdk.google_userinfo_url", else Google's own.
     */
    public static String getGoogleUserinfoUrl(Context context) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = ai.metaData;
            // A manifest entry replaces the default address. Its value must end where the token
            // can be appended directly.
            String url = metaData != null ? metaData.getString("com.valraren.gamesdk.google_userinfo_url") : null;
            if (url != null) {
                return url;
            }
        } catch (PackageManager.NameNotFoundException e) {
            // Google's own address below
        }
        // The caller appends the access token right after "access_token=".
        return "https://www.googleapis.com/userinfo/v2/me?access_token=";
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // 0 means the version is unknown.
            return 0;
        }
    }

    /** Opens the package installer on the APK at path. */
    public static void installApk(Activity activity, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    public static boolean isGooglePlayServicesAvailable(Context context) {
        return GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    public static boolean isAppInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** True when an app can take the SMS intent SmsPaymentFragment sends (ACTION_VIEW, vnd.android-dir/mms-sms). */
    public static boolean hasSmsApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setType("vnd.android-dir/mms-sms");
        // An empty list means starting that intent would throw ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    public static int dpToPx(Context context, int dp) {
        // For example, 5 dp at density 1.5 is 7.5, which rounds to 8 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** "phone" for small and normal screens, "tablet10" for x-large ones, "tablet7" for large ones. */
    public static String getScreenSizeType(Activity activity) {
        // The mask keeps only the size bits. SMALL, NORMAL and UNDEFINED all fall through to
        // "phone".
        int size = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        if (size == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
            return "tablet10";
        } else if (size == Configuration.SCREENLAYOUT_SIZE_LARGE) {
            return "tablet7";
        }
        return "phone";
    }

    // ---- accounts ----

    /**
     * True when GET_ACCOUNTS is granted. Otherwise asks for it with request code 108 (the answer comes to
     * onRequestPermissionsResult) and returns false.
     */
    public static boolean hasAccountsPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.GET_ACCOUNTS)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // The request is asynchronous: this returns false at once and the answer arrives later.
        ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.GET_ACCOUNTS},
                REQUEST_ACCOUNTS_PERMISSION);
        return false;
    }

    public static Account[] getGoogleAccounts(AccountManager accountManager) {
        // Returns an empty array, not null, when the device has no such accounts.
        return accountManager.getAccountsByType("com.google");
    }

    public static String[] getAccountNames(Account[] accounts) {
        // The order is kept, so names[i] belongs to accounts[i].
        String[] names = new String[accounts.length];
        for (int i = 0; i < accounts.length; i++) {
            names[i] = accounts[i].name;
        }
        return names;
    }

    // ---- formats ----

    /** German digit grouping: 1000000 gives "1.000.000", 1234.5 gives "1.234,5". */
    public static String formatNumberGerman(double number) {
        // The pattern keeps at most two decimals and drops trailing zeros: 1234.567 gives
        // "1.234,57", and 12.50 gives "12,5".
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.GERMAN)).format(number);
    }

    /** Keeps the last three characters and shows '*' for each one before them. */
    public static String maskAllButLastThree(String text) {
        if (text == null) {
            return "";
        }
        // For example, "12345678" gives "*****678". Text of three or fewer characters comes back
        // unmasked.
        int masked = Math.max(0, text.length() - 3);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < masked; i++) {
            sb.append('*');
        }
        return sb.append(text.substring(masked)).toString();
    }

    /**
     * Turns a server time ("yyyy-MM-dd HH:mm:ss" or "yyyy-MM-dd'T'HH:mm:ss") into "HH:mm dd/MM/yyyy".
     * Text in any other form is returned as it is.
     */
    public static String convertDateFormat(String serverDate) {
        if (serverDate == null) {
            return "";
        }
        for (String pattern : SERVER_DATE_FORMATS) {
            // A new SimpleDateFormat is built on each call because the class is not thread-safe.
            SimpleDateFormat in = new SimpleDateFormat(pattern, Locale.US);
            // Strict parsing rejects out-of-range fields such as month 13 instead of rolling them
            // over.
            in.setLenient(false);
            try {
                // Parsing stops at the end of the pattern, so trailing text such as fractional
                // seconds or a zone is ignored. The time is read and shown in the device's default
                // time zone.
                Date date = in.parse(serverDate.trim());
                return new SimpleDateFormat(DISPLAY_DATE_FORMAT, Locale.US).format(date);
            } catch (ParseException e) {
                // try the next form
            }
        }
        // Text that cannot be parsed is shown exactly as the server sent it.
        return serverDate;
    }

    /** A transaction's time for display; same forms as convertDateFormat. */
    public static CharSequence formatDate(String time) {
        return convertDateFormat(time);
    }

    /** A transaction's amount for display, grouped as formatNumberGerman. */
    public static CharSequence formatMoney(long amount) {
        // A whole amount never shows decimals with this pattern.
        return formatNumberGerman(amount);
    }

    // ---- images ----

    /** The image at uri, decoded at a sample size that keeps it at least reqWidth x reqHeight, then scaled to fit in them. */
    public static Bitmap loadScaledBitmap(Context context, Uri uri, int reqWidth, int reqHeight) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        // The stream is opened twice: the first pass reads only the size, and a consumed stream
        // cannot be rewound for the second.
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sample = 1;
        // reqWidth and reqHeight must be above zero. This picks the largest power of two that
        // keeps both sides at or above the request: 4000x3000 asked for 1000x750 gives sample 4,
        // which decodes to 1000x750.
        while (bounds.outWidth / (sample * 2) >= reqWidth && bounds.outHeight / (sample * 2) >= reqHeight) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        // decodeStream returns null when the data is not a decodable image.
        if (bitmap == null) {
            return null;
        }
        // The image only shrinks and keeps its aspect ratio. A smaller image is never enlarged.
        float scale = Math.min((float) reqWidth / bitmap.getWidth(), (float) reqHeight / bitmap.getHeight());
        if (scale < 1f) {
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
            // createScaledBitmap can return the source object itself, which must not be recycled
            // then.
            if (scaled != bitmap) {
                bitmap.recycle();
            }
            bitmap = scaled;
        }
        return bitmap;
    }

    /** The image at uri fitted into maxWidth x maxHeight, as JPEG bytes; null when it cannot be decoded. */
    public static byte[] compressImageToBytes(Context context, Uri uri, int maxWidth, int maxHeight) throws IOException {
        Bitmap bitmap = loadScaledBitmap(context, uri, maxWidth, maxHeight);
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 85. The bitmap is recycled right after and must not be used again.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        bitmap.recycle();
        return out.toByteArray();
    }
}
