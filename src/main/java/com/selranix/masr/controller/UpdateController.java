/*
 * Serves the "Update" routes that ControllerExecuteFactory registers: wiping the app's private
 * files, downloading an APK and handing it to the system installer, reporting a fixed version
 * string, and ending the process. The software update handler gives NetFileGetter three callbacks
 * and then returns R.success() without looking at them. Its reply therefore never shows whether
 * the download or the install worked; that outcome appears only in the log lines the callbacks
 * print.
 */
package com.selranix.masr.controller;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.selranix.masr.MainActivity;
import com.selranix.server.R;
import com.selranix.server.RequestMapping;
import com.selranix.utils.NetFileGetter;
import com.selranix.utils.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

@RequestMapping("Update")
public class UpdateController {
    @RequestMapping("updateUI")
    public R updateUI() {
        // Every file in the app's private files directory is deleted; with an empty list the loop
        // does nothing and the call still succeeds.
        for (String fi : MainActivity.activity.fileList()) {
            MainActivity.activity.deleteFile(fi);
        }
        return R.success();
    }
    @RequestMapping("updateSoftWare")
    public R updateSoftWare() {
        System.err.println("start to download apk...");
        final Context context = MainActivity.activity;
        // The fixed file name means each download overwrites the previous APK in the external
        // cache directory.
        final File apkFile = new File(context.getExternalCacheDir().getAbsolutePath(), "update.apk");
        MainActivity.requestPermission(Manifest.permission.INSTALL_PACKAGES);
        NetFileGetter.getFile("http://updates.example/resource/update.apk", new NetFileGetter.FileReader() {

            @Override
            public void onRead(InputStream inputStream) throws IOException {
                StreamUtils.transfer(inputStream, new FileOutputStream(apkFile));
                System.err.println("download finish! ");
            }
            @Override
            public void onClose()  {
                System.err.println("start prepare to install apk...");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                System.err.println("apk dir: "+apkFile.getAbsolutePath());
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.N) {
                    System.err.println("provider: "+context.getApplicationContext().getPackageName());
                    Uri uri = FileProvider.getUriForFile(context, context.getApplicationContext().getPackageName()+".provider", apkFile);
                    // This grants read access only to the package named in the call; the flags on
                    // the next line extend access to whichever activity handles the intent.
                    context.grantUriPermission("com.selranix.masr", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION|Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                } else {
                    intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
                }
                System.err.println("installing...");
                context.startActivity(intent);
            }

            @Override
            public void onError(IOException e) {
                e.printStackTrace();
                // Removes any partially written APK from the cache.
                apkFile.delete();
                System.err.println("unknown error: "+e);
            }
        });
        return R.success();
    }
    @RequestMapping("getSoftWareInfo")
    public R getSoftWareInfo() {
        return R.success().setData("MASR-ANDROID=1.010");
    }
    @RequestMapping("exit")
    public R exit() {
        // System.exit ends the process without returning, so the caller never receives the value
        // on the next line.
        System.exit(0);
        return R.success();
    }
}
