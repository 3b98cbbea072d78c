package com.zalmelix.studentportal;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;

import com.google.android.material.snackbar.Snackbar;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Static helpers shared by the screens: connectivity, the JSON cache files in the app's own files
 * folder, dates and URLs from the server, downloads and the profile picture files.
 */
public class Common {

    /**
     * True when there is no connected active network.
     */
    public static boolean isOffline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = (cm == null) ? null : cm.getActiveNetworkInfo();
        return ni == null || !ni.isConnected();
    }

    /**
     * Returns the text of a file in the app's files folder, or "" when it is missing or unreadable.
     */
    public static String readFile(Context context, String sName) {
        File file = new File(context.getFilesDir(), sName);
        if (!file.exists()) return "";
        try {
            return new String(readBytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces a file in the app's files folder with the given text. True when it was written.
     */
    public static boolean writeFile(Context context, String sName, String sContent) {
        try (OutputStream os = context.openFileOutput(sName, Context.MODE_PRIVATE)) {
            os.write(sContent.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Last modified time of a file in the app's files folder in milliseconds, 0 when it is missing.
     * Callers compare it with System.currentTimeMillis() to decide if the cache is stale.
     */
    public static long getModifiedTime(Context context, String sName) {
        File file = new File(context.getFilesDir(), sName);
        return file.exists() ? file.lastModified() : 0;
    }

    /**
     * Deletes the cached JSON files in the app's files folder, so that the lists of a student who
     * has just signed in or been switched to are fetched afresh.
     */
    public static void clearCache(Context context) {
        File[] files = context.getFilesDir().listFiles();
        if (files == null) return;
        for (File file : files)
            if (file.getName().endsWith(".json")) file.delete();
    }

    /**
     * Folder for camera photos: the app's external Pictures folder, or its files folder when there
     * is no external storage.
     */
    public static String getAppDir(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) dir = context.getFilesDir();
        if (!dir.exists()) dir.mkdirs();
        return dir.getAbsolutePath();
    }

    /**
     * Returns the package's info when it is installed, null when it is not.
     */
    public static PackageInfo isAppInstalled(Context context, String sPackage) {
        try {
            return context.getPackageManager().getPackageInfo(sPackage, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * "2022-01-27" becomes "27 Jan 2022" and "2022-01-27 14:05:00" becomes "27 Jan 2022 02:05 PM".
     * Anything else is returned as it is.
     */
    public static String getFormattedDate(String sDate) {
        if (sDate == null) return sDate;
        String s = sDate.trim();

        Date d = parseDate(s, "yyyy-MM-dd HH:mm:ss");
        if (d != null) return new SimpleDateFormat("dd MMM yyyy hh:mm a", Locale.ENGLISH).format(d);

        d = parseDate(s, "yyyy-MM-dd");
        if (d != null) return new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH).format(d);

        return sDate;
    }

    /**
     * Parses the whole text with the pattern, or returns null.
     */
    private static Date parseDate(String s, String sPattern) {
        SimpleDateFormat sdf = new SimpleDateFormat(sPattern, Locale.ENGLISH);
        sdf.setLenient(false);
        ParsePosition pos = new ParsePosition(0);
        Date d = sdf.parse(s, pos);
        return (d != null && pos.getIndex() == s.length()) ? d : null;
    }

    /**
     * URL-decodes (UTF-8) a link sent by the server. Null gives "", text that cannot be decoded is
     * returned as it is.
     */
    public static String getDecodedUrl(String sUrl) {
        if (sUrl == null) return "";
        try {
            return URLDecoder.decode(sUrl, "UTF-8");
        } catch (Exception e) {
            return sUrl;
        }
    }

    /**
     * The last path segment of a link, decoded: ".../report%20card.pdf?v=2" gives "report card.pdf".
     * Gives "" when there is none.
     */
    public static String getUrlFileName(String sUrl) {
        if (sUrl == null) return "";
        String sName = Uri.parse(sUrl).getLastPathSegment();
        return (sName == null) ? "" : sName;
    }

    /**
     * Path of the phone's public Downloads folder.
     */
    public static String getDownloadsDir() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static long addToDownloads(Context context, String sUrl) {
        return addToDownloads(context, sUrl, getUrlFileName(sUrl));
    }

    /**
     * Hands the link to the DownloadManager, which saves it into Downloads under sFileName and shows
     * a notification while it runs and when it is done. Returns the download id, or -1 when it could
     * not be started.
     */
    public static long addToDownloads(Context context, String sUrl, String sFileName) {
        try {
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(sUrl));
            request.setTitle(sFileName);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, sFileName);

            DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            return dm.enqueue(request);
        } catch (Exception e) {
            Toast.makeText(context, "The Download could not be started, please re-try.", Toast.LENGTH_LONG).show();
            return -1;
        }
    }

    public static void downloadCompleted(Activity activity, Context context, long lId) {
        downloadCompleted(activity, context, lId, false);
    }

    /**
     * Tells the user how the download with this id ended. With bOpen, a successful download gets an
     * "Open" action on the message that views the file.
     */
    public static void downloadCompleted(final Activity activity, Context context, final long lId, boolean bOpen) {
        if (lId < 0 || activity == null || activity.isFinishing()) return;

        final DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String sTitle = "";
        int iStatus = -1;
        // A download removed from the list (cancelled by the user) has no row any more.
        try (Cursor cursor = dm.query(new DownloadManager.Query().setFilterById(lId))) {
            if (cursor != null && cursor.moveToFirst()) {
                iStatus = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
                sTitle = cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TITLE));
            }
        } catch (Exception ignore) { }

        View vRoot = activity.findViewById(android.R.id.content);
        if (iStatus == DownloadManager.STATUS_SUCCESSFUL) {
            Snackbar sb = Snackbar.make(vRoot, "Download completed: " + sTitle, Snackbar.LENGTH_LONG);
            if (bOpen) {
                sb.setAction("Open", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.setDataAndType(dm.getUriForDownloadedFile(lId), dm.getMimeTypeForDownloadedFile(lId));
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            activity.startActivity(intent);
                        } catch (Exception e) {
                            Toast.makeText(activity, "No App found to open this File", Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
            sb.show();
        } else {
            String sMessage = (iStatus == -1) ? "Download cancelled" : "Download failed: " + sTitle;
            Snackbar sb = Snackbar.make(vRoot, sMessage, Snackbar.LENGTH_LONG);
            sb.getView().setBackgroundColor(activity.getResources().getColor(R.color.colorRed));
            ((TextView) sb.getView().findViewById(com.google.android.material.R.id.snackbar_text)).setTextColor(Color.parseColor("#ffffff"));
            sb.show();
        }
    }

    /**
     * Writes an upright JPEG copy of the picture (turned by its EXIF orientation), scaled down so
     * that its longer side is at most iMaxSide. True when the copy was written.
     */
    public static boolean resizeImage(File fIn, File fOut, int iMaxSide) {
        try {
            Bitmap bitmap = decodeBitmap(fIn, iMaxSide);
            if (bitmap == null) return false;

            float fScale = Math.min(1f, (float) iMaxSide / Math.max(bitmap.getWidth(), bitmap.getHeight()));
            Matrix matrix = new Matrix();
            matrix.postScale(fScale, fScale);
            matrix.postRotate(getPictureAngle(fIn));
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            return saveJpeg(result, fOut);
        } catch (Throwable e) {
            return false;
        }
    }

    /**
     * The file's bytes as Base64 text (no line breaks) for a form field, "" when it cannot be read.
     */
    public static String getFileData(String sPath) {
        try {
            return Base64.encodeToString(readBytes(new File(sPath)), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Rewrites a camera JPEG so its pixels are upright, using the EXIF orientation the camera
     * stored. The file is left as it is when it is already upright or cannot be turned.
     */
    public static void resetPictureAngle(File file) {
        try {
            int iAngle = getPictureAngle(file);
            if (iAngle == 0) return;

            Bitmap bitmap = decodeBitmap(file, 2400);
            if (bitmap == null) return;

            Matrix matrix = new Matrix();
            matrix.postRotate(iAngle);
            Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            saveJpeg(result, file);
        } catch (Throwable ignore) { }
    }

    /**
     * Degrees to turn the picture clockwise, read from its EXIF orientation.
     */
    private static int getPictureAngle(File file) {
        try {
            int iOrientation = new ExifInterface(file.getAbsolutePath())
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (iOrientation == ExifInterface.ORIENTATION_ROTATE_90) return 90;
            if (iOrientation == ExifInterface.ORIENTATION_ROTATE_180) return 180;
            if (iOrientation == ExifInterface.ORIENTATION_ROTATE_270) return 270;
        } catch (Exception ignore) { }
        return 0;
    }

    /**
     * Decodes the picture, halving it while it stays at least iMaxSide on its longer side, to keep
     * memory use down.
     */
    private static Bitmap decodeBitmap(File file, int iMaxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        if (options.outWidth <= 0 || options.outHeight <= 0) return null;

        int iSample = 1;
        while (Math.max(options.outWidth, options.outHeight) / (iSample * 2) >= iMaxSide) iSample *= 2;

        options = new BitmapFactory.Options();
        options.inSampleSize = iSample;
        return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
    }

    private static boolean saveJpeg(Bitmap bitmap, File file) throws Exception {
        try (OutputStream os = new FileOutputStream(file)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        }
    }

    private static byte[] readBytes(File file) throws Exception {
        try (InputStream is = new FileInputStream(file)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buff = new byte[8 * 1024];
            int iRead;
            while ((iRead = is.read(buff)) != -1) bos.write(buff, 0, iRead);
            return bos.toByteArray();
        }
    }
}
