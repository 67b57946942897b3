/*
 * Runs a blocking accept loop on an AsyncTask background thread and starts a WebClient thread,
 * given the web content directory, for each connection. close() closes the ServerSocket, which
 * makes a pending accept throw, and clears server so the loop stops.
 */
package com.selranix.server;

import android.os.AsyncTask;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class JWebServer extends AsyncTask<Integer, Integer, String> {
    private int port;   // 端口号
    private String webContentServer;    // web内容目录
    volatile ServerSocket server = null;
    public JWebServer(int port, String webContentServer) {
        this.port = port;
        this.webContentServer = webContentServer;
    }

    /**
     * 关闭服务
     */
    public void close() {
        try {
            server.close();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            server = null;
        }
    }
    @Override
    protected String doInBackground(Integer... objects) {
        try {
            server = new ServerSocket(port);
            System.err.println("[JWebServer]: Server start at port: "+port+" !");
            // The volatile field is re-read on every pass, so close() setting it to null ends the
            // loop.
            while (server!=null) {
                Socket socket = null;
                try {
                    socket = server.accept();
                    new WebClient(socket, webContentServer).start();
                } catch (Exception e) {
                    try {
                        // socket is still null when accept itself threw; the inner catch absorbs
                        // the resulting exception.
                        socket.close();
                    } catch (Exception e1) {
                    }
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        System.err.println("[JWebServer]: Server closed !");
        return "服务器关闭";
    }
}
