/*
 * Offers a back button and a download button. Each download tap queues a DownloadManager request
 * for apkUrl, saved under the public Downloads "quavatra/" folder with a timestamp file name, and
 * registers a receiver for download-complete broadcasts. When a broadcast arrives, the stored task
 * id is queried, and a successful download opens the package installer on the saved file. Only the
 * newest task id and its receiver are kept, and onDestroy unregisters that receiver.
 */
package com.quavatra.bill.module.book;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.swipeactivity.BaseSwipeBackActivity;
import com.quavatra.base.util.CommonData;
import com.quavatra.bill.R;

import java.io.File;
import java.io.IOException;

public class BookLoginActivity extends BaseSwipeBackActivity {

    private Button btnDownload;
    private ImageView imgBack;
    private Context mContext;
    /**
     * Id of the most recently queued download; each tap overwrites it, so status checks follow
     * only the newest task.
     */
    private long mTaskId;
    private DownloadManager downloadManager;
    private BroadcastReceiver receiver;
    private final String apkUrl = "https://wxz.myapp.com/16891/EF890E30BF1190B00845529EA38ACC7F.apk?fsname=com" +
            ".ushaqi.doukou_1.4.0_140.apk&hsr=4d5s";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        mContext= this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_login);
        initHolder();
        initData();
        bindListener();
    }

    private void initHolder(){
        btnDownload = (Button)findViewById(R.id.btnDownload);
        imgBack = (ImageView)findViewById(R.id.imgBack);

    }

    private void initData(){

    }

    private void bindListener(){
        imgBack.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                finish();
            }
        });

        btnDownload.setOnClickListener(new NoDoubleViewClickListener() {
            @Override
            public void onNoDoubleClick(View v) {
                // The name is the current millisecond count plus ".apk"; the receiver captures it
                // so checkDownloadStatus can rebuild the same path.
                final String name = System.currentTimeMillis() + ".apk";
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(apkUrl));
                request.setAllowedOverRoaming(false);//漫游网络是否可以下载

                MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
                // The MIME type comes from the URL's file extension.
                String mimeString = mimeTypeMap.getMimeTypeFromExtension(
                        MimeTypeMap.getFileExtensionFromUrl(apkUrl));
                request.setMimeType(mimeString);

                //在通知栏中显示，默认就是显示
                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                request.setVisibleInDownloadsUi(true);
//保存到外部存储的 Download/quavatra/ 目录
                request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "quavatra/" + name);

//将下载请求加入下载队列
                downloadManager = (DownloadManager) mContext.getSystemService(DOWNLOAD_SERVICE);
//加入下载队列后会给该任务返回一个long型的id，
//通过该id可以取消任务，重启任务等等
                mTaskId = downloadManager.enqueue(request);
                /**
                 * 注册广播接收者，监听下载状态（只留最新任务的一个，页面销毁时注销）
                 */
                if (receiver != null) {
                    // The previous receiver is unregistered first, so at most one receiver is
                    // registered at a time.
                    mContext.unregisterReceiver(receiver);
                }
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // The completion broadcast is sent for any download, so the handler
                        // queries by mTaskId rather than trusting the broadcast.
                        checkDownloadStatus(name);
                    }
                };
                mContext.registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    /**
     * 获取app下载状态
     */
    private void checkDownloadStatus(String name) {
        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(mTaskId);//筛选下载任务，传入任务ID，可变参数
        Cursor c = downloadManager.query(query);
        // If no row matches the id, nothing happens, but the cursor is still closed below.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

            switch (status) {
                // Paused falls through with pending and running: no action until a later
                // broadcast.
                case DownloadManager.STATUS_PAUSED:

                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                    break;
                case DownloadManager.STATUS_SUCCESSFUL:
                    //下载完成安装APK
                    String saveApkPath;
                    String externalStorageState = Environment.getExternalStorageState();
                    if (externalStorageState.equals(Environment.MEDIA_MOUNTED)) {
                        // Rebuilds the path chosen by setDestinationInExternalPublicDir: public
                        // Downloads plus "quavatra/" plus the name.
                        saveApkPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) +
                                "/quavatra/";
                    } else {
                        saveApkPath = "/mnt/emmc/quavatra/";
                    }
                    installAPK(new File(saveApkPath, name));
                    break;
                case DownloadManager.STATUS_FAILED:
                    //下载失败
                    break;
            }
        }
        c.close();
    }

    /**
     * 安装apk
     *
     * @param file 文件
     */
    protected void installAPK(File file) {
        // A missing file ends the install silently.
        if (file.exists() == false) {
            return;
        }
        setPermission(file.getPath());
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            //判断是否是AndroidN以及更高的版本
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // From Android N, the installer must receive a content URI. The authority must
                // match the FileProvider declared for CommonData.PACKAGENAME + ".fileprovider",
                // and the read grant lets the installer open the file.
                Uri contentUri = FileProvider.getUriForFile(mContext, CommonData.PACKAGENAME
                        + ".fileprovider", file);
                i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                i.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } else {
                // Below N, a plain file URI is passed.
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            }
            mContext.startActivity(i);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 修改权限
     *
     * @param filePath 文件路径
     */
    public static void setPermission(String filePath) {
        // Builds a shell chmod command from the file path; exec starts it without waiting for it
        // to finish, and an IOException is only logged.
        String command = "chmod 777 " + filePath;
        Runtime runtime = Runtime.getRuntime();
        try {
            runtime.exec(command);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
