package com.selranix.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

public class HttpResponse {
    private int code = 200;
    private Map<String, String> headers = new HashMap<String, String>();
    private OutputStream out = null;
    private HttpRequest request = null;
    private boolean isReturnHeader = false;
    public HttpResponse(OutputStream out, HttpRequest request) {
        this.out = out;
        this.request = request;
    }
    public HttpResponse setHeaders(String key, String value) {
        headers.put(key, value);
        return this;
    }
    public HttpResponse setCode(int i) {
        this.code = i;
        return this;
    }
    private synchronized void writeBaseHeader() throws IOException {
        // The flag lets every write method call this first without repeating the headers;
        // synchronized keeps two writers from both emitting them.
        if (isReturnHeader) return;
        isReturnHeader = true;
        // The phrase is always "OK", whatever the code.
        out.write(("HTTP/1.1 "+code+" OK"+"\n").getBytes());
        // 只回应本服务自己的源，其他网站不能读取回应
        if (request.getHeader("Origin")!=null && request.getHeader("Origin").trim().equals("http://"+String.valueOf(request.getHeader("Host")).trim())) {
            out.write(("Access-Control-Allow-Credentials: true\n").getBytes());
            // The Origin is echoed back rather than a wildcard, since browsers reject a wildcard
            // together with Allow-Credentials.
            out.write(("Access-Control-Allow-Origin: "+request.getHeader("Origin")+"\n").getBytes());
            if (request.getHeader("Access-Control-Request-Headers")!=null) {
                out.write(("Access-Control-Allow-Headers: "+request.getHeader("Access-Control-Request-Headers")+"\n").getBytes());
                out.write(("Vary: Access-Control-Request-Headers\n").getBytes());
            }
            if (request.getHeader("Access-Control-Request-Method")!=null) {
                out.write(("Access-Control-Allow-Methods: "+request.getHeader("Access-Control-Request-Method")+"\n").getBytes());
                out.write(("Vary: Access-Control-Request-Method\n").getBytes());
            }
            out.write(("Vary: Origin\n").getBytes());

        }
        // HashMap iteration, so custom headers come out in no fixed order.
        for (String key : headers.keySet()) {
            out.write((key+": "+headers.get(key)+"\n").getBytes());
        }
        out.write(("\n").getBytes());
    }
    public void write() throws IOException {
        writeBaseHeader();
    }
    public void write(byte[] b, int start, int length) throws IOException {
        writeBaseHeader();
        out.write(b, start, length);
    }
    public void write(String s) throws IOException {
        writeBaseHeader();
        out.write(s.getBytes());
    }
    public void write(File file) throws IOException {
        FileInputStream fin = null;
        try {
            writeBaseHeader();
            byte[] buf = new byte[1024*512];
            int i;
            fin = new FileInputStream(file);
            while ((i=fin.read(buf))!=-1) {
                out.write(buf, 0, i);
            }
        } finally {
            if (fin != null) fin.close();
        }
    }
    public void write(FileInputStream fin) throws IOException {
        try {
            writeBaseHeader();
            byte[] buf = new byte[1024*512];
            int i;
            while ((i=fin.read(buf))!=-1) {
                out.write(buf, 0, i);
            }
        } finally {
            // The caller's stream is closed here as well, so it cannot be reused after this call.
            if (fin != null) fin.close();
        }
    }
    public void close() throws IOException {
        out.flush();
        out.close();
    }
}
