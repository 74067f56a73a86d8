/*
 * Capacitor plugin named Downloader with two web-callable operations. downloadFile hands a URL to
 * the system DownloadManager, which saves it into the public Downloads folder and shows a
 * completion notification; the call resolves as soon as the request is queued. downloadAndInstall
 * fetches an APK on a background thread into the cache directory, checks that its signing
 * certificates match those of the installed app, and only then launches the package installer
 * through a FileProvider URI.
 */
package dev.aspec.app;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

@CapacitorPlugin(name = "Downloader")
public class DownloadPlugin extends Plugin {

    @PluginMethod
    public void downloadFile(PluginCall call) {
        // fileName may be omitted, in which case the download is saved as audio.mp3.
        String url = call.getString("url");
        String fileName = call.getString("fileName");
        
        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        try {
            DownloadManager downloadManager = (DownloadManager) getContext().getSystemService(Context.DOWNLOAD_SERVICE);
            Uri uri = Uri.parse(url);
            DownloadManager.Request request = new DownloadManager.Request(uri);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName != null ? fileName : "audio.mp3");
            
            // Resolving here only means the request was queued; the download's outcome is reported
            // by the system notification, not to the caller.
            downloadManager.enqueue(request);
            
            call.resolve();
        } catch (Exception e) {
            call.reject("Download failed: " + e.getMessage());
        }
    }

    @PluginMethod
    public void downloadAndInstall(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) {
            call.reject("URL is required");
            return;
        }

        // Network and file I/O run on a new thread, and the PluginCall is resolved or rejected
        // from that thread when it finishes.
        new Thread(() -> {
            try {
                Context context = getContext();
                // Every download overwrites the same update.apk in the cache directory.
                File file = new File(context.getCacheDir(), "update.apk");
                
                // Download the file
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.connect();
                
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(file)) {
                    // Copies in 4096-byte chunks; both streams close when the block ends, even on
                    // error.
                    byte[] buffer = new byte[4096];
                    int bytesRead;
                    while ((bytesRead = in.read(buffer)) != -1) {
                        out.write(buffer, 0, bytesRead);
                    }
                }

                // A mismatched or unreadable package is deleted and the call rejected, so the
                // installer is never started for it.
                if (!isSignedLikeThisApp(context, file)) {
                    file.delete();
                    call.reject("Download failed: package signature does not match this app");
                    return;
                }

                // Trigger install intent
                Uri apkUri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                // The intent targets a FileProvider content URI whose authority is the package
                // name plus ".fileprovider"; the read grant lets the installer open the cached
                // file.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                
                // The installer is started on the UI thread, an exception while starting it is
                // ignored, and the call resolves either way.
                AppCompatActivity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(() -> {
                        try {
                            context.startActivity(intent);
                        } catch (Exception e) {}
                    });
                }
                
                call.resolve();
            } catch (Exception e) {
                call.reject("Download failed: " + e.getMessage());
            }
        }).start();
    }

    /**
     * Compares signing certificates as sets, so order and duplicates do not matter. Example:
     * installed {A} with archive {A} matches, while archive {A, B} or {B} does not. An archive
     * that cannot be parsed or lists no signatures, or an installed app without signatures, yields
     * false.
     */
    @SuppressWarnings("deprecation")
    private static boolean isSignedLikeThisApp(Context context, File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            return installed.signatures != null && installed.signatures.length > 0
                    && new HashSet<>(Arrays.asList(installed.signatures))
                        .equals(new HashSet<>(Arrays.asList(archive.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
