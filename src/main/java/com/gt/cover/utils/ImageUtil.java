/*
 * Writes images into the device's shared Pictures collection through MediaStore and returns the
 * new item's content Uri, or null on failure. Each save runs three steps in fixed order:
 * insertMediaImage creates the row, the bytes go through the resolver's output stream, and
 * finishPending completes the row. From API level Q on, the row gets a relative path and stays
 * pending until the last step. Below Q, an absolute file path is chosen, renamed with (1), (2) and
 * so on if the name is taken, and kept in the static outputFile so finishPending can read its
 * size.
 */
package com.gt.cover.utils;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.blankj.utilcode.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtil {

    private static final String TAG = "ImageExt";
    /**
     * Root folder in shared storage: the relative-path prefix from Q on and the public directory
     * below Q.
     */
    private static String ALBUM_DIR = Environment.DIRECTORY_PICTURES;
    /**
     * Set only by the pre-Q branch of insertMediaImage and read by the next finishPending call, so
     * for each save the insert must come before finishing.
     */
    private static File outputFile;

    /**
     * Streams the file through the InputStream overload and closes the input whether or not the
     * save succeeds. A missing or unreadable file returns null before any row is inserted.
     */
    public Uri copyToAlbum(Context context, File file, String fileName,String relativePath) throws Exception {
        if (!file.canRead() || !file.exists()) {
            Log.e(TAG, "check: read file error: " + file);
            return null;
        }
        FileInputStream inputStream = new FileInputStream(file);
        try {
            return saveToAlbum(context, inputStream, fileName, relativePath);
        } finally {
            inputStream.close();
        }
    }

    /**
     * 把流保存到相册
     */
    public static Uri saveToAlbum(Context context, InputStream inputStream, String fileName,String relativePath) {
        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = insertMediaImage(context, fileName, relativePath); // 这个uri是真实数据源Uri
        if (imageUri == null) {
            Log.e(TAG, "saveToAlbum insert: error: uri == null");
            return null;
        }
        try {
            OutputStream outputStream = resolver.openOutputStream(imageUri);
            if (outputStream == null) {
                return null;
            }
            // Copies in 1024-byte chunks until read returns -1; a 2500-byte input takes writes of
            // 1024, 1024 and 452 bytes.
            byte[] buf = new byte[1024];
            int len;
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            // Called only after the output stream is closed, so the item is published, or measured
            // below Q, with all its bytes written.
            finishPending(context, imageUri, resolver, outputFile); // 这个uri是真实数据源Uri
            return imageUri; // 这个uri是真实数据源Uri
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "save: open stream error: ", e);
        }
        return null;
    }

    /**
     * 把位图保存到相册<p/>
     *
     * @param context     android/content/Context 应用信息
     * @param bitmap      android/graphics/Bitmap 图片
     * @param fileName    java/lang/String 图片文件名称
     * @param subPath     java/lang/String 图片文件夹名称
     * @param jpegQuality int Jpeg 压缩比 0-100
     * @return android/net/Uri 图片Uri
     */
    public static Uri saveToAlbum(Context context, Bitmap bitmap, String fileName, String subPath, int jpegQuality) {
        ContentResolver resolver = context.getContentResolver();
        Uri imageUri = insertMediaImage(context, fileName, subPath); // 这个uri是真实数据源Uri
        if (imageUri == null) {
            Log.e(TAG, "saveToAlbum insert: error: uri == null");
            return null;
        }
        try {
            OutputStream outputStream = resolver.openOutputStream(imageUri);
            if (outputStream == null) {
                return null;
            }
            // The encoding follows the file name: "cover.png" is written as PNG and "cover.jpg" as
            // JPEG at jpegQuality. An unrecognised extension falls back to PNG, which ignores the
            // quality value.
            Bitmap.CompressFormat format = getBitmapFormat(fileName);
            bitmap.compress(format, jpegQuality, outputStream);
            outputStream.close();
            finishPending(context, imageUri, resolver, outputFile); // 这个uri是真实数据源Uri
            return imageUri; // 这个uri是真实数据源Uri
        } catch (Exception e) {
            e.printStackTrace();
            // A failed write (a null bitmap, say) leaves no empty entry behind.
            resolver.delete(imageUri, null, null);
        }
        return null;
    }

    /**
     * Completes a row made by insertMediaImage. Below Q it stores the written file's size when
     * outputFile is known and asks the media scanner to index the Uri. From Q on it clears
     * IS_PENDING, which makes the item visible to other apps.
     */
    private static void finishPending(Context context, Uri imageUri, ContentResolver resolver, File outputFile) {
        ContentValues values = new ContentValues();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (outputFile != null) {
                values.put(MediaStore.Images.Media.SIZE, outputFile.length());
            }
            resolver.update(imageUri, values, null, null);
            // call system method media scan file
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, imageUri);
            context.sendBroadcast(intent);
        } else {
            values.put(MediaStore.Images.Media.IS_PENDING, 0);
            resolver.update(imageUri, values, null, null);
        }
    }

    /**
     * Builds and inserts the MediaStore row for a new image and returns its Uri. It returns null
     * when the directory can't be created or the insert gives none.
     */
    private static Uri insertMediaImage(Context context, String fileName,String relativePath) {
        ContentValues values = new ContentValues();
        // The MIME type comes from the extension via NgFileUtil; for an unknown extension the
        // column stays unset.
        String mimeType = NgFileUtil.getMimeType(fileName);
        if (mimeType != null) {
            values.put(MediaStore.Images.Media.MIME_TYPE, mimeType);
        }
        // MediaStore dates are in seconds: 12345678 ms becomes 12345.
        long time = System.currentTimeMillis() / 1000;
        values.put(MediaStore.Images.Media.DATE_ADDED, time);
        values.put(MediaStore.Images.Media.DATE_MODIFIED, time);

        LogUtil.e("Build.VERSION.SDK_INT： "+Build.VERSION.SDK_INT);
        LogUtil.e("Build.VERSION_CODES.Q： "+Build.VERSION_CODES.Q);
        Uri uri = null;
        Log.e(TAG, "fileName: " + fileName);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // An empty subfolder keeps the image directly in Pictures, while "covers" places it in
            // Pictures/covers. The pending flag hides the item until finishPending clears it.
            String pathForQ = TextUtils.isEmpty(relativePath) ? ALBUM_DIR : ALBUM_DIR + "/" + relativePath;
            values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
            values.put(MediaStore.Images.Media.RELATIVE_PATH, pathForQ);
            Log.e(TAG, "path: " + pathForQ);
            values.put(MediaStore.Images.Media.IS_PENDING, 1);
            uri = MediaStore.Images.Media.getContentUri("external_primary");
        } else {
            // Below Q, the absolute file location is chosen here and stored in the DATA column.
            File dir = Environment.getExternalStoragePublicDirectory(ALBUM_DIR);
            if (relativePath != null) {
                dir = new File(dir, relativePath);
            }
            if (!dir.exists() && !dir.mkdirs()) {
                Log.e(TAG, "save: error: can't create Pictures directory");
                return null;
            }
            File file = new File(dir, fileName);
            String name = FileUtils.getFileNameNoExtension(file);
            String suffix = FileUtils.getFileExtension(file);
            uri = queryMediaImage28(context, file.getAbsolutePath());
            // Probes for a free name. If cover.jpg is taken, cover(1).jpg is tried, then
            // cover(2).jpg, each built from the original base name, until neither a file nor a
            // media row matches.
            int index = 1;
            while (uri != null) {
                String newName = name + "(" + index + ")." + suffix;
                file = new File(dir, newName);
                // after modify the file name, need query the media db again
                uri = queryMediaImage28(context, file.getAbsolutePath());
                index++;
            }
            values.put(MediaStore.Images.Media.DISPLAY_NAME, file.getName());
            String path = file.getAbsolutePath();
            Log.e(TAG, "save file: " + path);
            values.put(MediaStore.Images.Media.DATA, path);
            outputFile = file;
            uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        return context.getContentResolver().insert(uri, values);
    }

    /**
     * Reports whether a path is taken below Q. A readable existing file gives its file Uri,
     * otherwise a media row whose DATA equals the path gives its content Uri, and null means the
     * name is free. From Q on it always returns null.
     */
    private static Uri queryMediaImage28(Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return null;
        }
        File file = new File(path);
        if (file.canRead() && file.exists()) { // 文件已存在，返回一个file://xxx
            Log.e(TAG, "query: path: " + path + " exists");
            return Uri.fromFile(file);
        } else {
            Uri external = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            Cursor cursor = context.getContentResolver().query(external,
                    new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA},
                    MediaStore.Images.Media.DATA + " == ?", new String[]{path}, null);
            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
                long id = cursor.getLong(idIndex);
                Uri contentUri = ContentUris.withAppendedId(external, id); // 这个uri是真实数据源Uri
                Log.e(TAG, "query: path: " + path + " exists uri: " + contentUri);
                cursor.close();
                return contentUri;
            }else{ // 通过media表查询不到文件，直接返回null
                cursor.close();
                return null;
            }
        }
    }

    private static Bitmap.CompressFormat getBitmapFormat(String fileName) {
        // Lower-casing first makes the match case-insensitive, so "A.JPG" maps to JPEG.
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(".png")) {
            return Bitmap.CompressFormat.PNG;
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return Bitmap.CompressFormat.JPEG;
        } else if (fileName.endsWith(".webp")) {
            // WEBP_LOSSLESS exists only from API level R; older devices get the plain WEBP
            // constant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                return Bitmap.CompressFormat.WEBP_LOSSLESS;
            }
            return Bitmap.CompressFormat.WEBP;
        }
        return Bitmap.CompressFormat.PNG;
    }

    private static String getMimeType(String fileName) {
        fileName = fileName.toLowerCase();
        if (fileName.endsWith(".png")) {
            return "image/png";
        } else if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        } else if (fileName.endsWith(".webp")) {
            return "image/webp";
        } else if (fileName.endsWith(".gif")) {
            return "image/gif";
        }
        return null;
    }


}
