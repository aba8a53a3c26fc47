package com.gt.cover.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

public class NgFileUtil {

    /**
     * 获取mime类型
     */
    public static String getMimeType(String path) {
        // The extension is taken from the last path segment, e.g. "cover.jpg" gives "jpg", which
        // maps to "image/jpeg". An extension the map does not know returns null.
        String extension = MimeTypeMap.getFileExtensionFromUrl(path);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
    }

    /**
     * uri格式转换
     *
     * @param context
     * @param uri     file:///storage/emulated/0/Download/example.jpg
     * @return content://media/external/images/media/94217
     */
    public static Uri file2ContentByImage(Context context, Uri uri) {
        //如果uri以file开头，则做文件路径处理，否则直接返回
        if (uri.getScheme().equals("file")) {
            String uriEncodedPath = uri.getEncodedPath();
            if (uriEncodedPath != null) {
                // DATA holds plain paths, so percent escapes are decoded first: /sdcard/a%20b.jpg
                // is matched as /sdcard/a b.jpg.
                uriEncodedPath = Uri.decode(uriEncodedPath);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")

                        .append(MediaStore.Images.ImageColumns.DATA)

                        .append("=").append("?")

                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Images.ImageColumns._ID},
                        buff.toString(), new String[]{uriEncodedPath}, null);
                cur.moveToFirst();

                int id = 0;
                // Walks every match and keeps the last id. An id of 0 counts as not found, so no
                // Uri is built then.
                while (!cur.isAfterLast()) {

                    id = cur.getInt(cur
                            .getColumnIndex(MediaStore.MediaColumns._ID));

                    cur.moveToNext();
                }
                cur.close();
                if (id != 0) {
                    Uri contentUri = Uri.parse("content://media/external/images/media/"
                            + id);
                    if (contentUri != null)
                        uri = contentUri;
                }
            }
        }
        return uri;

    }

    public static Uri file2ContentByVideo(Context context, Uri uri) {
        //如果uri以file开头，则做文件路径处理，否则直接返回
        if (uri.getScheme().equals("file")) {
            String uriEncodedPath = uri.getEncodedPath();
            if (uriEncodedPath != null) {
                uriEncodedPath = Uri.decode(uriEncodedPath);
                ContentResolver cr = context.getContentResolver();
                StringBuffer buff = new StringBuffer();
                buff.append("(")

                        .append(MediaStore.Video.VideoColumns.DATA)

                        .append("=").append("?")

                        .append(")");
                Cursor cur = cr.query(
                        MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        new String[]{MediaStore.Video.VideoColumns._ID},
                        buff.toString(), new String[]{uriEncodedPath}, null);
                cur.moveToFirst();

                int id = 0;
                while (!cur.isAfterLast()) {

                    id = cur.getInt(cur
                            .getColumnIndex(MediaStore.MediaColumns._ID));

                    cur.moveToNext();
                }
                cur.close();
                if (id != 0) {
                    Uri contentUri = Uri.parse("content://media/external/video/media/"
                            + id);
                    if (contentUri != null)
                        uri = contentUri;
                }
            }
        }
        return uri;

    }
}
