/*
 * Starts the embedded web server on port 8080 when the activity is created and closes it when the
 * activity is destroyed; the running instance is kept in a static field for code that needs a
 * Context.
 */
package com.selranix.masr;

import android.app.Activity;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.selranix.server.JWebServer;

public class MainActivity extends Activity {
    public static MainActivity activity;    // 正在运行的Activity
    private JWebServer server;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the server starts, so connection threads that read this field already find a
        // Context.
        activity = this;
        server = new JWebServer(8080, "http://updates.example/resource/web");
        server.execute();
    }

    @Override
    protected void onDestroy() {
        server.close();
        super.onDestroy();
    }

    /**
     * 向Android申请权限
     * @param permission 权限名
     */
    public static void requestPermission(String permission) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, 1);
    }
}
