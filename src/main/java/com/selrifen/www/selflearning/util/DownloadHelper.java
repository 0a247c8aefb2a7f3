/*
 * Helpers that fetch files in three ways. One queues an APK with the system DownloadManager and
 * later turns a finished download id into a local File. Another streams any URL with OkHttp into a
 * resumable hash-named file, which is renamed when complete. The third copies a Glide-loaded image
 * into a gallery folder. downloadFile reports through DownloadListener from OkHttp's callback
 * thread, and saveImageToGallery does its blocking work on an RxJava io thread, so neither blocks
 * the caller.
 */
package com.selrifen.www.selflearning.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.VisibleForTesting;

import com.bumptech.glide.Glide;
import com.selrifen.www.selflearning.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URLDecoder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadHelper {


    /**
     * Queues the download and returns at once. The APK lands under the public Downloads directory
     * as AWayXueXi/AWayXueXi_<v_name>.apk, so v_name 1.2 gives AWayXueXi_1.2.apk. Progress and
     * completion show in the notification.
     */
    public static void downloadApk(Context context, String url, String v_name){
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        Uri uri = Uri.parse(url);

        DownloadManager.Request request = new DownloadManager.Request(uri);
        // 在通知栏中显示，默认就是显示的
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS,"AWayXueXi/AWayXueXi_"+v_name+".apk");
        // Both mobile data and Wi-Fi are allowed, so the download isn't held back waiting for
        // Wi-Fi.
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI);

        // sets whether this download should be displayed in the system's Downloads UI. True by default.
        request.setVisibleInDownloadsUi(true);
        // sets the title of this download, which will be displayed in system notification.
        request.setTitle(context.getResources().getString(R.string.app_name));
        // 将下载请求加入下载队列
        downloadManager.enqueue(request);
    }

    /**
     * Returns the local file only when the download with this id finished successfully. It returns
     * null when the download is pending, running, paused or failed, or when no row matches the id.
     */
    public static File getDownloadedFile(long id, Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // 设置过滤条件为当前下载ID
        query.setFilterById(id);

        // 获取满足过滤条件的下载项信息Cursor
        Cursor cursor = downloadManager.query(query);
        File apkFile = null;
        if (cursor.moveToFirst()) {
            // 获取下载项的下载状态
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 下载成功，获取下载路径
                    String apkPath = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    apkFile = new File(apkPath);
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_FAILED:
                default:
                    break;
            }
        }
        // 关闭Cursor
        cursor.close();

        return apkFile;
    }


    /**
     * Does the same lookup as getDownloadedFile but passes the file straight to
     * DensityUtils.installApk. Nothing happens for any status other than success.
     */
    @Deprecated
    public static void installDownloadedApk(long id, Context context) {
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query query = new DownloadManager.Query();
        // 设置过滤条件为当前下载ID
        query.setFilterById(id);

        // 获取满足过滤条件的下载项信息Cursor
        Cursor cursor = downloadManager.query(query);
        if (cursor.moveToFirst()) {
            // 获取下载项的下载状态
            int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            switch (status) {
                case DownloadManager.STATUS_SUCCESSFUL:
                    // 下载成功，获取下载路径
                    String apkPath = Uri.parse(cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI))).getPath();
                    File apkFile = new File(apkPath);

                    DensityUtils.installApk(context, apkFile);
                    break;
                case DownloadManager.STATUS_PAUSED:
                case DownloadManager.STATUS_PENDING:
                case DownloadManager.STATUS_RUNNING:
                case DownloadManager.STATUS_FAILED:
                default:
                    break;
            }
        }
        // 关闭Cursor
        cursor.close();
    }

    @VisibleForTesting
    public static void downloadFile(final String url, final String dirPath, final DownloadListener listener) {
        File dir = new File(dirPath);
        // The file is named by url.hashCode(), so repeated calls for the same URL resume into the
        // same file.
        final File target = new File(dirPath + "/" + url.hashCode());
        // An existing file is kept as is, so its length becomes the resume point. An IOException
        // while creating it ends the call with onError and sends no request.
        if (!target.exists()) {
            // 先创建父级文件夹
            try {
                // 使用mkdirs而不是mkdir屏蔽文件目录不存在情况
                dir.mkdirs();
                target.createNewFile();
            } catch (IOException e1) {
                e1.printStackTrace();
                listener.onError(e1.getMessage());
                return;
            }
        }

        // The resume point is the stored length minus one, so the last stored byte is fetched
        // again and overwritten. With 1000 bytes stored it sends bytes=999- and writes from offset
        // 999; an empty file sends bytes=0-.
        long loadFile = target.length();
        long total = target.length();
        if (loadFile > 0) {
            total -= 1;
        }
        final long startLoad = total;
        // A new OkHttpClient is made per call. enqueue returns at once and the Callback runs on
        // OkHttp's worker thread, so every listener call below happens off the caller's thread.
        new OkHttpClient().newCall(
                new Request.Builder()
                        .url(url)
                        .header("RANGE", "bytes=" + startLoad + "-")
                        .build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                listener.onError(e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // A server that ignores the range answers 200 with the whole file, written from its start.
                    long offset = response.code() == 206 ? startLoad : 0;
                    long loadSize = response.body().contentLength();
                    long current = offset;
                    // Expected final length for progress: a 206 reply of 500 bytes after startLoad
                    // 999 gives totalSize 1499. contentLength is -1 when the server sends no
                    // length, which makes totalSize one less than offset.
                    long totalSize = offset + loadSize;
                    // An empty body means nothing is left to fetch, and the file is reported under
                    // its hash name without renaming.
                    if (loadSize == 0) {
                        // 说明已下载完成
                        listener.onSuccess(target);
                        return;
                    }
                    InputStream input = null;
                    RandomAccessFile output = null;
                    BufferedInputStream bis = null;
                    byte[] buf = new byte[2048];
                    int len;
                    try {
                        input = response.body().byteStream();
                        bis = new BufferedInputStream(input);
                        // "rwd" makes each write reach the storage device before returning.
                        // seek(offset) places the first received byte at the resume point or at
                        // the start.
                        output = new RandomAccessFile(target, "rwd");
                        output.seek(offset);
                        while ((len = bis.read(buf)) != -1) {
                            current += len;
                            // Progress is reported before each chunk is written, with current
                            // already counting that chunk.
                            listener.onProgress(current, totalSize);
                            output.write(buf, 0, len);
                        }
                        // Name precedence: the fileName query parameter, else the text after the
                        // URL's last slash; a Content-Disposition filename overrides both.
                        String fileName = "";
                        // 先尝试从query中获取文件名
                        String queryName = Uri.parse(url).getQueryParameter("fileName");
                        if (queryName != null) {
                            fileName = URLDecoder.decode(queryName, "UTF-8");
                        }
                        if (fileName.isEmpty()) {
                            // 从url中获取文件名
                            fileName = url.substring(url.lastIndexOf("/") + 1, url.length());
                        }
                        String headerName = response.header("Content-Disposition");
                        if (headerName != null && headerName.contains("filename=")) {
                            // Header characters are turned back into bytes as ISO-8859-1 and
                            // reread as GBK. The value after filename= is then cut at the first
                            // ';', trimmed, unquoted and URL-decoded, so filename="a%20b.apk";
                            // size=9 gives a b.apk.
                            headerName = new String(headerName.getBytes("ISO-8859-1"), "GBK");
                            fileName = URLDecoder.decode(headerName.substring(headerName.indexOf("filename=")+9).split(";")[0].trim().replace("\"", ""), "UTF-8");
                        }
                        // 只保留文件名，避免写到下载目录之外
                        fileName = new File(fileName).getName();
                        File renameFile = new File(dirPath + "/" + fileName);
                        // After a successful rename the hash-named file no longer exists, so a
                        // later call for the same URL starts from an empty file. If renameTo
                        // returns false, the hash-named file is passed on instead.
                        boolean renameResult = target.renameTo(renameFile);
                        if (!renameResult) {
                            // 重命名失败，传递下载暂存文件
                            listener.onSuccess(target);
                        } else {
                            listener.onSuccess(renameFile);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        listener.onError(e.getMessage());
                    } finally {
                        // The stream, its buffer and the file are closed here whether copying
                        // succeeded or threw; close errors are only printed.
                        try {
                            if (input != null)
                                input.close();
                            if(bis != null)
                                bis.close();
                            if (output != null)
                                output.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    // Non-2xx responses close the body unread and report the status code, e.g.
                    // "HTTP 404".
                    response.close();
                    listener.onError("HTTP " + response.code());
                }
            }
        });
    }

    /**
     * Callbacks for downloadFile, all invoked from OkHttp's callback thread. onProgress gets the
     * bytes written so far and the expected total, both counted from the start of the file.
     */
    public interface DownloadListener {
        void onProgress(long current, long maxLength);

        void onSuccess(File file);

        void onError(String error);
    }

    /**
     * observeOn(io) moves the subscriber onto an RxJava io thread. That is needed because Glide's
     * submit().get() blocks until the file is in Glide's cache and must not run on the main
     * thread.
     */
    public static void saveImageToGallery(Context context, String url) {

        io.reactivex.Observable.just(1).observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(integer -> {
                    try {
                        File file = Glide.with(context).asFile().load(url).submit().get();
                        String path = DensityUtils.getSaveDir();
                        File parentFile = new File(path, "images");
                        if (!parentFile.exists()) {
                            //noinspection ResultOfMethodCallIgnored
                            parentFile.mkdirs();
                        }
                        // The file name is the current time in milliseconds plus .png, in the
                        // images folder under DensityUtils.getSaveDir().
                        String namePre = System.currentTimeMillis() + "";
                        File outFile = new File(parentFile, namePre + ".png");

                        boolean isSuccess = DensityUtils.copyFile(file, outFile);
                        if (isSuccess) {
                            // Only a successful copy is registered with the gallery. A failed
                            // copy, or any exception including one from Glide's load, ends in the
                            // failure toast.
                            DensityUtils.addImageToGallery(context, outFile, outFile.getAbsolutePath());
                            AppUtilsKt.showCustomToast(context, "下载成功");
                        } else {
                            AppUtilsKt.showCustomToast(context, "下载失败");
                        }
                    } catch (Exception e) {
                        AppUtilsKt.showCustomToast(context, "下载失败");
                    }
                });

    }
}
