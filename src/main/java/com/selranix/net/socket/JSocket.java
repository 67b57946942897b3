/*
 * Wraps a Socket in a byte protocol that carries control values in-band: a control value c travels
 * as a backslash followed by byte c, and a data backslash is doubled. A reader thread decodes
 * incoming bytes, queues data in a SyncContainer that getInputStream() drains, and dispatches
 * control values: 0 is a heartbeat ping, 1 its reply, 2 a close notice, and any other value goes
 * to the listener. A heartbeat thread pings every OOB_TIME ms and closes the socket if no reply
 * arrives within OOB_CALLBACK_TIMEOUT. Both threads start in the constructor, and oobRun doubles
 * as the closed flag that stops them and lets close() run once.
 */
package com.selranix.net.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JSocket {
    private Socket socket;
    private InputStream inputStream;    // 内部Socket输入流
    private OutputStream outputStream;  // 内部Socket输出流
    private SyncContainer container = new SyncContainer();  // 同步数据存取工具
    private JSocketListener listener;   // Socket事件监听器
    /**
     * 负责从内部Stream里读取数据并写入到同步数据工具中
     */
    private Runnable readThread = new Runnable() {
        @Override
        public void run() {
            try {
                while (true) {
                    int i = inputStream.read();
                    if (i==-1) {    // 对面关闭了流：读者收到-1后关闭
                        // Queuing -1 lets a reader blocked in jin.read() see end of stream instead
                        // of staying blocked.
                        container.put(i);
                        close();
                        return;
                    }
                    if (i=='\\') {  // 转义字符，需要再读取一个字节判断
                        int next = inputStream.read();
                        if (next=='\\') { // 转义的反斜杠数据
                            container.put(next);
                        } else { // 控制字符
                            // Any byte after an escape other than a second backslash is a control
                            // value, e.g. bytes 0x5C 0x02 call onControlCharReceived(2).
                            onControlCharReceived(next);
                        }
                    } else {
                        container.put(i);
                    }
                }
            } catch (IOException e) {
                close();
            }
        }
    };
    private InputStream jin = new InputStream() {
        @Override
        public int read() {
            return container.take();
        }
    };
    private OutputStream jout = new OutputStream() {
        @Override
        public synchronized void write(int b) throws IOException {   // 转义的两个字节不能被其他线程的写入隔开
            // Values with any of bits 8–23 set are control requests, and the byte in bits 8–15
            // goes out after a backslash, e.g. 0x200 sends 0x5C 0x02. Plain bytes 0–255 have those
            // bits clear and fall through, so a value above 0xFF passed here is never sent as its
            // low byte.
            if (b>'\\'&&((b&0xFFFFFFFF)&0xFFFF00)!=0) {
                outputStream.write('\\');
                outputStream.write(((b>>8)&0xFF));
            } else if (b=='\\') {
                outputStream.write(b);
                outputStream.write(b);
            } else {
                outputStream.write(b);
            }
        }

        @Override
        public synchronized void write(byte[] b, int off, int len) throws IOException {
            byte[] buf = new byte[len*2];
            int i=0;
            int end = off+len;
            for (;off<end;off++) {
                if (b[off]=='\\') {
                    buf[i++] = b[off];
                    buf[i++] = b[off];
                } else {
                    buf[i++] = b[off];
                }
            }
            outputStream.write(buf, 0, i);
        }

        @Override
        public void flush() throws IOException {
            super.flush();
            outputStream.flush();
        }
    };

    private int OOB_TIME = 10000;   // OOB广播时间
    private int OOB_CALLBACK_TIMEOUT = 5000; // OOB超时时间
    private boolean oobRun = true;  // OOB是否运行
    /**
     * sendCount is changed only by the heartbeat thread and recvCount by the read thread under the
     * oobThread monitor; a ping counts as answered once recvCount catches up with sendCount.
     */
    int sendCount = 0;
    int recvCount = 0;
    int retryCount = 0;
    Runnable oobThread = new Runnable() {
        @Override
        public void run() {
            try {
                while (oobRun) {
                    try {
                        Thread.sleep(OOB_TIME);
                    } catch (InterruptedException e) { }
                    sendCount++;
                    sendControlChar(0);
                    synchronized (oobThread) {
                        try {
                            // Testing recvCount under the same monitor the read thread uses to
                            // increment and notify means a reply that already arrived skips the
                            // wait rather than being missed. With the defaults, a ping goes out
                            // every 10000 ms and the peer has 5000 ms to answer it.
                            if (recvCount<sendCount) oobThread.wait(OOB_CALLBACK_TIMEOUT);
                        } catch (InterruptedException e) { }
                        if (recvCount<sendCount) {  // 超时未收到OOB回复
                            System.err.println("-----------------RECEIVED OOB TIMEOUT------------------");
                            System.err.println(socket);
                            System.err.println("-------------------------------------------------------");
                            close();
                        }
                    }
                }
            } catch (IOException e) {
                close();
            }
        }
    };

    /**
     * 构造JSocket
     * @param s Socket
     */
    public JSocket(Socket s) {
        this(s, null);
    }

    /**
     * 构造JSocket，连接与错误事件交给监听器
     * @param s Socket
     * @param listener Socket事件监听器
     */
    public JSocket(Socket s, JSocketListener listener) {
        this.listener = listener;
        try {
            socket = s;
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
            new Thread(readThread).start();
            new Thread(oobThread).start();
        } catch (IOException e) {
            if (listener!=null) {
                listener.onSocketError(e);
            }
        }
        if (listener!=null) {
            // This runs after the try block even when setup threw, so a listener can see
            // onSocketError followed by onSocketConnected; the started threads may also call the
            // listener before the constructor returns.
            listener.onSocketConnected();
        }
    }

    public Socket getSocket() {
        return socket;
    }

    public void setJSocketListener(JSocketListener listener) {
        this.listener = listener;
    }

    /**
     * 发送控制字符
     * @param c 控制字符
     * @throws IOException IOException
     */
    public void sendControlChar(int c) throws IOException {
        // 0 << 8 is 0, which write(int) would send as a plain zero byte. The ping therefore uses
        // 0x10000: bit 16 passes the control test and (0x10000 >> 8) & 0xFF is 0, so 0x5C 0x00 is
        // sent. Other values become c << 8, e.g. 2 becomes 0x200.
        if (c==0)   // OOB包
            jout.write(0x10000);
        else
            jout.write(c<<8);
        jout.flush();
    }
    public boolean isClose() {
        return !oobRun;
    }
    public void close() {
        this.close(false);
    }
    /**
     * 关闭JSocket
     */
    public void close(boolean fromRemote) {
        // Only the first call gets past here; later calls, such as the one the read thread makes
        // when the closed streams throw, return at once.
        if (!oobRun) return;
        oobRun = false;
        // A locally started close tells the peer with control value 2. The peer handles it through
        // close(true) and so does not send a 2 back; a failed send is ignored.
        if (!fromRemote) {
            try {
                this.sendControlChar(2);
            }catch (IOException e){ }
        }
        if (socket!=null) {
            if (inputStream!=null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream!=null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            try {
                socket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (listener!=null) {
            listener.onSocketClosed();
        }
    }

    /**
     * 设置OOB广播的时间，可以理解成Socket数据包的心跳
     * @param timeMs 时间毫秒数
     */
    public void setOOBTime(int timeMs) { this.OOB_TIME = timeMs; }

    /**
     * 设置OOB回调延时超时时间
     * @param timeMs 超时时间毫秒数
     */
    public void setReceivedOOBTimeout(int timeMs) {
        this.OOB_CALLBACK_TIMEOUT = timeMs;
    }

    /**
     * 接收到控制字符的监听方法
     * @param i 控制字符
     * @throws IOException IOException
     */
    private void onControlCharReceived(int i) throws IOException {
        switch (i) {
            case 1: // OOB包回复正常
                synchronized (oobThread) {
                    recvCount++;
                    oobThread.notifyAll();
                }
                break;
            case 2: // 对面断开连接
                this.close(true);
                break;
            case 0: // 对面的OOB包，回复正常
                sendControlChar(1);
                break;
            default:    // 其他控制字符交给监听器
                if (listener!=null) {
                    listener.onControlCharReceived(i);
                }
                break;
        }
    }

    public InputStream getInputStream() {
        return jin;
    }

    public OutputStream getOutputStream() {
        return jout;
    }

    /**
     * Socket同步工具
     */
    private static class SyncContainer {
        /**
         * A ring buffer between the read thread (put) and the reader of jin (take). Each side has
         * its own lock and takes the other side's lock only to signal it. The volatile
         * isReadLocked and isWriteLocked flags tell each side whether the other is waiting.
         * Because the char indices wrap from 65535 to 0, they cycle through the 65536-slot array
         * without a modulo.
         */
        final Lock wLock = new ReentrantLock(true);
        final Lock rLock = new ReentrantLock();
        final Condition full = wLock.newCondition();
        final Condition empty = rLock.newCondition();
        final int[] items = new int[65536];
        volatile char wPtr = 0, rPtr = 0;
        volatile boolean isReadLocked = false;
        volatile boolean isWriteLocked = false;
        public void put(int x) {
            wLock.lock();
            try {
                // One slot always stays empty, so a full buffer (wPtr one behind rPtr) differs
                // from an empty one (equal pointers), leaving 65535 usable slots; e.g. rPtr 0 with
                // wPtr 65535 is full.
                while (wPtr==(char)(rPtr-1)) {
                    isWriteLocked=true;
                    full.await();
                    isWriteLocked=false;
                }
                items[wPtr] = x;
                wPtr++;
                if (isReadLocked) {
                    rLock.lock();
                    try {
                        empty.signal();
                    } finally {
                        rLock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            } finally {
                wLock.unlock();
            }
        }
        int taken;
        public int take() {
            rLock.lock();
            try {
                while (wPtr==rPtr) {
                    isReadLocked=true;
                    if (wPtr==rPtr) empty.await();  // 再查一次：写者可能在置位前已写入而未唤醒
                    isReadLocked=false;
                }
                taken = items[rPtr];
                rPtr++;
                if (isWriteLocked) {
                    wLock.lock();
                    try {
                        full.signal();
                    } finally {
                        wLock.unlock();
                    }
                }
                return taken;
            } catch (InterruptedException e) {
                e.printStackTrace();
                // After an interrupt the take is retried; rLock is reentrant, so the nested call
                // can lock it again while this frame still holds it.
                return this.take();
            } finally {
                rLock.unlock();
            }
        }
    }
}
