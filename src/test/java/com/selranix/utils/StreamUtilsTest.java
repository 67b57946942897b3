package com.selranix.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Checks that StreamUtils.transfer copies all input to the output and closes both streams, the
 * output first and then the input, as the recorded order shows.
 */
public class StreamUtilsTest {
    @Test
    public void transferCopiesAndClosesBoth() throws Exception {
        List<String> closed = new ArrayList<>();
        // The overridden close only records the call, so the buffer stays readable for the check.
        ByteArrayOutputStream out = new ByteArrayOutputStream() {
            @Override
            public void close() {
                closed.add("out");
            }
        };
        StreamUtils.transfer(new ByteArrayInputStream("stream".getBytes()) {
            @Override
            public void close() {
                closed.add("in");
            }
        }, out);
        assertEquals("stream", out.toString());
        assertEquals("[out, in]", closed.toString());
    }
}
