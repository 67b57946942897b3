/*
 * Copies all bytes from one stream to another in 512000-byte chunks until read returns -1, then
 * closes both streams, output first, even when the copy throws.
 */
package com.selranix.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class StreamUtils {
    /**
     * 传送流与流之间的数据
     *
     * @param is 读取的输入流
     * @param os 写入的输出流
     */
    public static void transfer(InputStream is, OutputStream os) throws IOException {
        try {
            byte[] buffer = new byte[512000];
            int i = 0;
            while ((i = is.read(buffer)) != -1) {
                os.write(buffer, 0, i);
            }
        } finally {
            if (os != null)
                os.close();
            if (is != null)
                is.close();
        }

    }

}
