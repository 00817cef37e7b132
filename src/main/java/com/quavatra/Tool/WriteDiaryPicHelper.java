/*
 * Handles the pictures in diary text. openPic asks the user for a source and starts the camera,
 * the gallery or the document picker for a result. The caller then turns the returned uri into a
 * path with getPath, may crop it through startPhotoZoom, and stores bitmaps with saveBitmap.
 * parseText walks the image tags in a text and lays a picture span over each one, loading a local
 * file, a web picture cached in PIC_PATH or a drawable resource. pickContent strips the same tags.
 * The static imageUri is read later by whoever handles the camera result, and each new camera
 * request replaces it.
 */
package com.quavatra.Tool;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.widget.TextView;

import com.beldenia.diary.utils.DataParser;
import com.quavatra.base.listener.OnDownloadListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.DisplayUtil;
import com.quavatra.base.util.DownLoadUtils;
import com.quavatra.base.util.ToastTool;
import com.quavatra.bill.R;
import com.quavatra.bill.module.settings.BillUserInfoActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.regex.Matcher;

/**
 * 日记配图: picks a picture (camera, gallery or file), crops it, saves it, and shows the pictures
 * of a diary text. A picture sits in the text as a tag {@code <img src="file:///path"/>}
 * (also {@code http://...} for a downloaded one and {@code drawable://name} for a resource).
 *
 * Request codes of the results the callers handle: 1 camera (the picture is at imageUri),
 * 0 gallery and 3 file (the picture's uri in the result's data), 2 crop (written to outputUri).
 */
public class WriteDiaryPicHelper {

    /**
     * The camera picture and the saved pictures share this folder, and parseText looks for
     * downloaded web pictures here too.
     */
    public static String PIC_PATH = CommonData.ALBUM_PATH + "diary/pic/";

    /** Where the camera writes its picture. */
    public static Uri imageUri;

    /** Where the cropper writes the cropped picture. */
    public static Uri outputUri;

    /**
     * 打开图片选择: asks whether to take a photo or choose one from the gallery or the files.
     */
    public static void openPic(final Activity activity) {
        new AlertDialog.Builder(activity)
                .setItems(new String[]{"拍照", "从相册选择", "从文件选择"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index of the tapped item: 0 takes a photo, 1 opens the
                        // gallery, and anything else opens the file picker.
                        if (which == 0) {
                            File dir = new File(PIC_PATH);
                            if (!dir.exists()) {
                                // The folder must exist before the camera can write camera.jpg
                                // into it.
                                dir.mkdirs();
                            }
                            // The name never changes, so each new photo replaces the last one at
                            // this path.
                            File file = new File(PIC_PATH, "camera.jpg");
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            } else {
                                imageUri = Uri.fromFile(file);
                            }
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                            start(activity, intent, 1);
                        } else if (which == 1) {
                            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            intent.setType("image/*");
                            start(activity, intent, 0);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            // CATEGORY_OPENABLE limits the results to items that can be opened as
                            // a stream.
                            intent.addCategory(Intent.CATEGORY_OPENABLE);
                            intent.setType("image/*");
                            start(activity, intent, 3);
                        }
                    }
                })
                .show();
    }

    private static void start(Activity activity, Intent intent, int requestCode) {
        // When no app handles the intent, a toast is shown instead of a crash, and the caller gets
        // no result for that request code.
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            ToastTool.showToast("没有可以打开图片的应用");
        }
    }

    /**
     * 启动系统裁剪程序对图片裁剪 (1:1, 200x200), 裁剪完成后以请求码2返回结果; the picture is written to
     * outputUri.
     */
    public static void startPhotoZoom(Activity activity, Uri uri) {
        // The crop is done entirely by BillUserInfoActivity.startPhotoZoom, so its settings and
        // its request code apply here.
        BillUserInfoActivity.startPhotoZoom(activity, uri);
    }

    /**
     * 保存bitmap到本地 as a new jpg in PIC_PATH; returns its path, or null when it cannot be written.
     */
    public static String saveBitmap(Bitmap bitmap) {
        File dir = new File(PIC_PATH);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The name is the current time in milliseconds, so each save made in a new millisecond
        // gets its own file.
        File file = new File(PIC_PATH, System.currentTimeMillis() + ".jpg");
        try {
            FileOutputStream fos = new FileOutputStream(file);
            // Quality 100 is JPEG's least lossy setting; JPEG keeps no alpha channel.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
            // Any write failure returns null, so callers must check the result before inserting a
            // tag.
            return null;
        }
        return file.getAbsolutePath();
    }

    /**
     * The file path behind a picture's uri (file, media, downloads or external storage document),
     * or null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        // A file uri already carries its path.
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Document uris (API 19 and later) carry an id whose meaning depends on the provider named
        // in the authority.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, uri)) {
            String authority = uri.getAuthority();
            String docId = DocumentsContract.getDocumentId(uri);
            if ("com.android.externalstorage.documents".equals(authority)) {
                // An external storage id looks like "primary:DCIM/a.jpg" and maps to
                // getExternalStorageDirectory() + "/DCIM/a.jpg"; other volumes fall through to
                // null.
                String[] split = docId.split(":");
                if ("primary".equalsIgnoreCase(split[0])) {
                    return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
                }
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                // A downloads id is a numeric row id, looked up in the public downloads table.
                Uri contentUri = ContentUris.withAppendedId(
                        Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                return getDataColumn(context, contentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(authority)) {
                // A media id looks like "image:42"; the part after the colon is the row's _ID in
                // the images table.
                String[] split = docId.split(":");
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.Images.Media._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        // Other content uris, such as one from the gallery, are queried for their DATA column
        // directly.
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        // DATA is the media store column that holds the file path.
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null);
            // An empty result makes moveToFirst return false, and the method then returns null.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
            }
        } catch (Exception e) {
            // Any failure of the query or of the column lookup is printed and gives null.
            e.printStackTrace();
        } finally {
            // finally also runs on the early return above, so the cursor is closed on every path.
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The picture file as a span as wide as the screen (less 20dp); a small picture keeps its own
     * size, a picture that cannot be read gives an empty span.
     */
    public static ImageSpan getFitScreenSpanFromFile(Context context, String path) {
        // Example: on a 1080px-wide screen, with dip2px(5) = 15 and dip2px(20) = 60, the threshold
        // is 1080 / 4 - 15 = 255.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            // An empty ColorDrawable has zero bounds, so the span takes up no room.
            return new ImageSpan(new ColorDrawable());
        }
        Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // A picture wider than the threshold is scaled to the screen width less 20dp; one at or
        // below it is drawn at its own size.
        if (drawable.getIntrinsicWidth() > (width / 4 - DisplayUtil.dip2px(5))) {
            float wr = (float) (width - DisplayUtil.dip2px(20)) / drawable.getIntrinsicWidth();
            // The height is scaled by the same ratio to keep the aspect: an 800x600 picture gives
            // wr = 1020 / 800 = 1.275 and bounds of 1020x765.
            drawable.setBounds(0, 0, width - DisplayUtil.dip2px(20), (int) (drawable.getIntrinsicHeight() * wr));
        } else {
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        }
        return new ImageSpan(drawable);
    }

    /**
     * Shows the diary text in the view with its picture tags drawn as pictures: fitScreen makes
     * pictures as wide as the screen, otherwise they keep their own size. A web picture not yet
     * downloaded is fetched to PIC_PATH + url.hashCode() and the listener told when it is there
     * (the caller then parses again); until then its tag shows nothing.
     */
    public static void parseText(TextView tv, String content, boolean fitScreen, OnDownloadListener listener) {
        if (content == null) {
            // Null content is shown as empty text.
            content = "";
        }
        Context context = tv.getContext();
        SpannableString sp = new SpannableString(content);
        Matcher matcher = DataParser.IMG_TAG.matcher(content);
        while (matcher.find()) {
            // Group 1 of IMG_TAG is taken as the src value.
            String src = matcher.group(1);
            ImageSpan span;
            if (src.startsWith("file://")) {
                String path = src.substring("file://".length());
                span = new File(path).exists() ? getSpanFromFile(context, path, fitScreen)
                        : new ImageSpan(context, R.drawable.ic_logo);
            } else if (src.startsWith("http")) {
                // The cache name is the hashCode of the whole url string, with no extension, so
                // parseText finds the download on the next parse.
                String path = PIC_PATH + src.hashCode();
                if (new File(path).exists()) {
                    span = getSpanFromFile(context, path, fitScreen);
                } else {
                    DownLoadUtils downLoadUtils = new DownLoadUtils();
                    downLoadUtils.download(src);
                    downLoadUtils.setListener(listener);
                    // The empty placeholder takes up no room until a later parse finds the
                    // downloaded file.
                    span = new ImageSpan(new ColorDrawable());
                }
            } else if (src.startsWith("drawable://")) {
                int id = context.getResources().getIdentifier(src.substring("drawable://".length()),
                        "drawable", context.getPackageName());
                // getIdentifier returns 0 for an unknown name, and the tag is then left as plain
                // text.
                if (id == 0) {
                    continue;
                }
                Drawable drawable = context.getResources().getDrawable(id);
                // Resource pictures are always drawn at 25dp square, whatever their own size.
                drawable.setBounds(0, 0, DisplayUtil.dip2px(25), DisplayUtil.dip2px(25));
                span = new ImageSpan(drawable);
            } else {
                // Tags with any other kind of source are left as plain text.
                continue;
            }
            // The span covers the whole tag, so its characters are drawn as the picture while the
            // text itself still holds the tag.
            sp.setSpan(span, matcher.start(), matcher.end(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        tv.setText(sp);
    }

    private static ImageSpan getSpanFromFile(Context context, String path, boolean fitScreen) {
        if (fitScreen) {
            return getFitScreenSpanFromFile(context, path);
        }
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        if (bitmap == null) {
            return new ImageSpan(new ColorDrawable());
        }
        // The bitmap keeps its own size, whether it is small or wide.
        return new ImageSpan(context, bitmap);
    }

    /**
     * The diary text without its picture tags (the list shows only the words).
     */
    public static String pickContent(String content) {
        if (content == null) {
            return "";
        }
        return DataParser.IMG_TAG.matcher(content).replaceAll("");
    }
}
