/*
 * Checks NetFileGetter's callbacks against a local file server: a found file goes through onRead
 * and then onClose, a missing one gets only onError, and getFileText gives the text or null.
 */
package com.selranix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.selranix.stubs.UpdateHost;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class NetFileGetterTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private HttpServer server;
    private String base;
    /**
     * getFile runs the callbacks before it returns, so the list can be checked right after the
     * call.
     */
    private final List<String> calls = new ArrayList<>();
    private final NetFileGetter.FileReader reader = new NetFileGetter.FileReader() {
        @Override
        public void onRead(InputStream is) throws IOException {
            calls.add("read " + new String(is.readAllBytes(), StandardCharsets.UTF_8));
        }

        @Override
        public void onError(IOException e) {
            calls.add("error");
        }

        @Override
        public void onClose() {
            calls.add("close");
        }
    };

    @Before
    public void startServer() throws IOException {
        FileUtils.writeTXT("hello", folder.newFile("hello.txt"));
        server = UpdateHost.start(0, folder.getRoot());
        // Port 0 picks a free port; the real one is read back for the URL.
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void bodyIsReadThenClosed() {
        NetFileGetter.getFile(base + "/hello.txt", reader);
        assertEquals("[read hello, close]", calls.toString());
        assertEquals("hello", NetFileGetter.getFileText(base + "/hello.txt"));
    }

    @Test
    public void notFoundGoesToOnError() {
        NetFileGetter.getFile(base + "/missing.txt", reader);
        // onClose is not called after an error; only the error is recorded.
        assertEquals("[error]", calls.toString());
        assertNull(NetFileGetter.getFileText(base + "/missing.txt"));
    }
}
