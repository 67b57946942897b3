/*
 * Runs the app under Robolectric for each test, so its server listens on port 8080, and talks to
 * it over raw sockets. Tests that need downloads start a local file server and route the app's
 * HTTP through it with the proxy system properties. Destroying the activity afterwards closes the
 * server, so the next test can bind the port again.
 */
package com.selranix.masr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selranix.stubs.UpdateHost;
import com.selranix.utils.FileUtils;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder host = new TemporaryFolder();
    private ActivityController<MainActivity> app;
    private HttpServer updateHost;

    @Before
    public void startApp() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    @After
    public void stopApp() {
        app.destroy();
        if (updateHost != null) {
            updateHost.stop(0);
            // The proxy properties are global to the JVM and would send later HTTP to a stopped
            // server, so they are cleared too.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    /** Starts the update host's stand-in on a free port and points the app at it through the proxy options. */
    private void startUpdateHost() throws IOException {
        updateHost = UpdateHost.start(0, host.getRoot());
        System.setProperty("http.proxyHost", "localhost");
        // Port 0 gave a free port, so the real one is read back from the server.
        System.setProperty("http.proxyPort", String.valueOf(updateHost.getAddress().getPort()));
    }

    private void hostFile(String path, String text) throws IOException {
        FileUtils.writeTXT(text, new File(host.getRoot(), path));
    }

    /** Sends a raw HTTP request to the app's server on this machine and returns the whole answer. */
    static String http(String request) throws Exception {
        // Up to 51 attempts 100 ms apart, about 5 s, before the ConnectException is passed on.
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("localhost", 8080)) {
                socket.setSoTimeout(10000);
                socket.getOutputStream().write(request.getBytes(StandardCharsets.UTF_8));
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                InputStream in = socket.getInputStream();
                // Reads to end of stream, which comes because the server closes the socket after
                // each answer; the 10 s timeout bounds a hang.
                in.transferTo(answer);
                return answer.toString(StandardCharsets.UTF_8);
            } catch (ConnectException e) {  // the server binds on its own thread
                if (tries == 50) throw e;
                Thread.sleep(100);
            }
        }
    }

    static String body(String answer) {
        // Takes what follows the first empty line; the server ends header lines with a bare
        // newline, which the header patterns in the preflight test also require.
        return answer.substring(answer.indexOf("\n\n") + 2);
    }

    @Test
    public void getSoftWareInfoAnswersJson() throws Exception {
        String answer = http("GET /Update/getSoftWareInfo HTTP/1.1\r\nHost: localhost\r\n\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 200"));
        assertTrue(answer, answer.contains("Content-Type: application/json"));
        JSONObject json = new JSONObject(body(answer));
        assertEquals(20000, json.getInt("code"));
        assertTrue(json.getBoolean("success"));
        assertEquals("操作成功！", json.getString("message"));
        assertEquals("MASR-ANDROID=1.010", json.getString("data"));
    }

    @Test
    public void preflightGetsHeadersAloneAndOnlyForItsOwnOrigin() throws Exception {
        String answer = http("OPTIONS /Update/getSoftWareInfo HTTP/1.1\r\nHost: localhost:8080\r\n"
                + "Origin: http://localhost:8080\r\nAccess-Control-Request-Method: POST\r\n\r\n");
        assertTrue(answer, answer.matches("(?s).*\nAccess-Control-Allow-Origin: +http://localhost:8080\n.*"));
        // The preflight answer echoes the request's Origin and the method it asked for.
        assertTrue(answer, answer.matches("(?s).*\nAccess-Control-Allow-Methods: +POST\n.*"));
        assertEquals("", body(answer));

        // A GET from an origin other than the Host gets no CORS headers at all.
        answer = http("GET /Update/getSoftWareInfo HTTP/1.1\r\nHost: localhost:8080\r\nOrigin: http://ui.test\r\n\r\n");
        assertFalse(answer, answer.contains("Access-Control-Allow"));
    }

    @Test
    public void postBodyIsReadByItsLengthInBytes() throws Exception {
        // name=中 is 5 ASCII bytes plus 3 UTF-8 bytes for 中, so Content-Length 8 covers the body
        // only when counted in bytes, not characters.
        String answer = http("POST /Update/getSoftWareInfo HTTP/1.1\r\nContent-Length: 8\r\n\r\nname=中");
        assertTrue(new JSONObject(body(answer)).getBoolean("success"));
    }

    @Test
    public void webUiIsKeptUntilUpdateUI() throws Exception {
        startUpdateHost();
        hostFile("resource/web/index.html", "<p>one</p>");
        hostFile("resource/web/js/app.js", "run();");
        String page = http("GET / HTTP/1.1\r\n\r\n");
        assertTrue(page, page.contains("Content-Type: text/html"));
        assertEquals("<p>one</p>", body(page));
        String script = http("GET /js/app.js HTTP/1.1\r\n\r\n");
        assertTrue(script, script.contains("Content-Type: text/javascript"));
        assertEquals("run();", body(script));

        hostFile("resource/web/index.html", "<p>two</p>");
        // With the host stopped, the old page can only come from the app's stored copy.
        updateHost.stop(0);
        assertEquals("<p>one</p>", body(http("GET /index.html HTTP/1.1\r\n\r\n")));
        // A new host on a new port, with the proxy properties pointed at it, serves the changed
        // page to updateUI.
        startUpdateHost();
        assertTrue(new JSONObject(body(http("GET /Update/updateUI HTTP/1.1\r\n\r\n"))).getBoolean("success"));
        // After updateUI the stored copy holds the new page.
        assertEquals("<p>two</p>", body(http("GET / HTTP/1.1\r\n\r\n")));
    }

    @Test
    public void missingFileIs404() throws Exception {
        startUpdateHost();
        // The host answers 404 for the absent file, the download fails, and the app answers 404
        // too.
        String answer = http("GET /missing.html HTTP/1.1\r\n\r\n");
        assertTrue(answer, answer.startsWith("HTTP/1.1 404"));
    }

    @Test
    public void updateSoftWareKeepsTheApkAndStartsTheInstaller() throws Exception {
        startUpdateHost();
        hostFile("resource/update.apk", "apk bytes");
        String answer = http("GET /Update/updateSoftWare HTTP/1.1\r\n\r\n");
        assertTrue(answer, new JSONObject(body(answer)).getBoolean("success"));
        File apk = new File(app.get().getExternalCacheDir(), "update.apk");
        assertEquals("apk bytes", FileUtils.readTXT(apk));
        Intent intent;
        // Started intents are taken in order until the ACTION_VIEW one; if none is left,
        // getNextStartedActivity returns null and the loop fails with an exception.
        do {
            intent = shadowOf(app.get().getApplication()).getNextStartedActivity();
        } while (!Intent.ACTION_VIEW.equals(intent.getAction()));
        assertEquals("content", intent.getData().getScheme());
        assertEquals("com.selranix.masr.provider", intent.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", intent.getType());
    }
}
