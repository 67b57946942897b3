/*
 * Parses one HTTP request from a stream, reading header lines up to the first empty line. The
 * request line supplies the method, the decoded path and the query string, and every other line
 * goes into the header map. A body of Content-Length bytes is then parsed as form data into the
 * same map as the query, so a body key replaces a query key of the same name.
 */
package com.selranix.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class HttpRequest {
    public static enum Type {
        GET, POST, OPTIONS
    }

    private Map<String, String> parms = new HashMap<>(8), headers = new HashMap<>(8);
    private String url;
    private Type type;
    public HttpRequest(InputStream inputStream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
        String line;
        int cl = 0;
        while ((line = reader.readLine())!=null) {
            if (line.isEmpty()) break;
            if (line.startsWith("GET")|| line.startsWith("POST") || line.startsWith("OPTIONS")) {
                if (line.startsWith("GET")) type = Type.GET; else if (line.startsWith("OPTIONS")) type=Type.OPTIONS;
                else type = Type.POST;
                // Takes the text from the first "/" to the last " HTTP/", e.g. "GET
                // /Update/updateUI?a=1 HTTP/1.1" gives "/Update/updateUI?a=1".
                String path = line.substring(line.indexOf("/"), line.lastIndexOf(" HTTP/"));
                int parmIndex = path.indexOf("?");
                if (parmIndex!=-1) {
                    url = path.substring(0, parmIndex);
                    setParmString(path.substring(parmIndex+1));
                } else {
                    url = path;
                }
                // Plus signs become %2B first, so URLDecoder keeps them as "+" rather than turning
                // them into spaces.
                url = URLDecoder.decode(url.replaceAll("\\+",  "%2B"), "UTF-8");
                url = url.trim();
            } else {
                String header = line.substring(0, line.indexOf(':'));
                // The value keeps the space after the colon, and the name keeps the case it was
                // sent in.
                String value = line.substring(line.indexOf(':')+1);
                headers.put(header, value);
            }
            if (line.startsWith("Content-Length")) {
                // The number starts at index 15, the length of "Content-Length:", and trim drops
                // the space, so "Content-Length: 27" gives 27.
                cl = Integer.parseInt(line.substring(line.indexOf("Content-Lengh:")+16).trim());
            }
        }
        StringBuffer sb = new StringBuffer();
        if (cl>0) {
            for (int i=0; i<cl; ) {   // Content-Length 是UTF-8字节数，按每个字符的字节数计
                char c = (char)reader.read();
                sb.append(c);
                i += c<0x80 ? 1 : c<0x800 || Character.isSurrogate(c) ? 2 : 3;
            }
            setParmString(sb.toString());
        }
    }
    private void setParmString(String parmString) throws UnsupportedEncodingException {
        String[] pps = parmString.split("&");
        for (int i=0; i<pps.length; i++) {
            String[] kv = pps[i].split("=");
            // A pair without exactly one "=" stores its key with null: "a", "a=b=c" and "a="
            // (split drops the trailing empty part) all do this. Keys are never URL-decoded.
            if (kv.length!=2) {
                parms.put(kv[0], null);
            } else {
                parms.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
            }
        }
    }
    public String getUrl() {
        return url;
    }
    public String getParameter(String key) {
        return parms.get(key);
    }
    public boolean hasParameter(String key) {
        return parms.containsKey(key);
    }
    public int getParameterNumber() {
        return parms.size();
    }
    public Map<String, String> getParameterMap() {
        return parms;
    }
    public boolean hasParameter() {
        return parms.size()>0;
    }
    public Type getType() {
        return type;
    }
    public boolean isGet() {
        return type==Type.GET;
    }
    public boolean isPost() {
        return type==Type.POST;
    }
    public String getHeader(String key) {
        return headers.get(key);
    }
}
