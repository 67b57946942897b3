/*
 * Serves one accepted connection on its own thread, then always closes the socket in the finally
 * block. An OPTIONS preflight gets headers only. A URL that the controller factory maps runs that
 * method and answers with its R as JSON holding code, success, message and data. Any other URL is
 * served as a web UI file kept in the app's private files, downloaded from the content server the
 * first time it is asked for. That path reads MainActivity.activity as its Context, so the field
 * must be set first.
 */
package com.selranix.server;

import android.content.Context;

import com.selranix.masr.MainActivity;
import com.selranix.utils.NetFileGetter;
import com.selranix.utils.StreamUtils;

import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLEncoder;

/**
 * 处理一个连接的线程：API请求交给Controller，其余URL作为web UI文件返回
 */
public class WebClient extends Thread {
    private Socket socket;
    private String webContentServer;    // web内容目录

    public WebClient(Socket socket, String webContentServer) {
        this.socket = socket;
        this.webContentServer = webContentServer;
    }

    @Override
    public void run() {
        try {
            HttpRequest request = new HttpRequest(socket.getInputStream());
            HttpResponse response = new HttpResponse(socket.getOutputStream(), request);
            String url = request.getUrl();
            if (request.getType() == HttpRequest.Type.OPTIONS) {   // 跨域预检只返回头
                response.write();
            } else if (ControllerExecuteFactory.getFactory().hasMapping(url)) {
                R r = ControllerExecuteFactory.getFactory().executeMapping(url, request.getParameterMap());
                JSONObject json = new JSONObject()
                        .put("code", r.getCode())
                        .put("success", r.isSuccess())
                        .put("message", r.getMessage())
                        .put("data", JSONObject.wrap(r.getData()));
                response.setHeaders("Content-Type", "application/json;charset=UTF-8").write(json.toString());
            } else {
                writeWebContent("/".equals(url) ? "/index.html" : url, response);
            }
            // Reached only without an exception; on failure, finally still closes the socket.
            response.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 返回web UI文件：先找应用私有文件，没有时从web内容服务器下载并保存
     * @param path 文件路径
     * @param response 响应
     */
    private void writeWebContent(String path, HttpResponse response) throws IOException {
        final Context context = MainActivity.activity;
        // getFileStreamPath rejects names with a path separator, so the path becomes one flat
        // name: /js/app.js is stored as js%2Fapp.js.
        final String name = URLEncoder.encode(path.substring(1), "UTF-8");    // 保存为一层的文件名
        File file = context.getFileStreamPath(name);
        if (!file.exists()) {
            // The download finishes before getFile returns, so the second exists() check below
            // sees its result.
            NetFileGetter.getFile(webContentServer + path, new NetFileGetter.FileReader() {
                @Override
                public void onRead(InputStream is) throws IOException {
                    StreamUtils.transfer(is, context.openFileOutput(name, Context.MODE_PRIVATE));
                }

                @Override
                public void onError(IOException e) {
                    // Removes whatever a failed transfer left, so the check below answers 404 and
                    // a later request downloads again.
                    context.deleteFile(name);
                }

                @Override
                public void onClose() {
                }
            });
        }
        if (!file.exists()) {
            response.setCode(404).write();
            return;
        }
        // Guessed from the extension, for example text/html for .html; an unknown extension gives
        // null, and then no Content-Type is sent.
        String type = URLConnection.guessContentTypeFromName(path);
        if (type != null) {
            response.setHeaders("Content-Type", type);
        }
        response.write(file);
    }
}
