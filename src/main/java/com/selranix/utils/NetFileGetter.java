/*
 * Downloads a URL with an HTTP GET and hands the response stream to a callback. getFile connects,
 * calls onRead with the body, then disconnects and calls onClose. Any IOException, including one
 * thrown from onRead, goes to onError instead, and onClose is skipped. getFileText uses this to
 * collect the body as UTF-8 text.
 */
package com.selranix.utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetFileGetter {

    public static void getFile(String url, FileReader f) {

        try {

            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setDoOutput(true);
            con.setRequestMethod("GET");
            con.setDoOutput(true);
            con.setDoInput(true);
                /*设置请求头*/
            con.setRequestProperty("Accept", "Accept text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
            con.setRequestProperty("Charset", "UTF-8");
            con.setRequestProperty("Accept-Encoding", "UTF-8");
            con.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.5");
            con.setRequestProperty("Connection", "keep-alive");
            con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:6.0.2) Gecko/20100101 Firefox/6.0.2");
            con.connect();

            // The stream is only usable here, before disconnect, so onRead must consume it fully.
            f.onRead(con.getInputStream());

            con.disconnect();
            f.onClose();
        } catch (IOException e) {
            e.printStackTrace();
            f.onError(e);
        }

    }



    public static String getFileText(String url){
        StringBuilder sb = new StringBuilder();
        getFile(url, new FileReader() {
            @Override
            public void onRead(InputStream is) throws IOException {
                BufferedReader bf =new BufferedReader(new InputStreamReader(is, "UTF-8"));
                int i;
                char[] c = new char[1024];
                while((i=bf.read(c))!=-1)
                    sb.append(c, 0, i);
            }

            @Override
            public void onError(IOException e) {
                // Clearing on error drops any partial text, so getFileText returns null.
                sb.setLength(0);
            }

            @Override
            public void onClose() {

            }
        });
        // An empty body also yields null, so null alone does not signal a failure.
        return sb.length() > 0 ? sb.toString() : null;
    }



    public interface FileReader {
        void onRead(InputStream is) throws IOException;

        void onError(IOException e);

        void onClose();
    }
}
