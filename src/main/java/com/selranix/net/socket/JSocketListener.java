/*
 * Callbacks through which JSocket reports setup, setup errors, closing, and control values other
 * than 0, 1 and 2.
 */
package com.selranix.net.socket;

public interface JSocketListener {
    /**
     * 建立连接时回调函数
     */
    void onSocketConnected();

    /**
     * Socket错误时回调函数
     * @param e 异常
     */
    void onSocketError(Exception e);

    /**
     * Socket被关闭时回调函数
     */
    void onSocketClosed();

    /**
     * 监听控制字符
     * @param i 控制字符
     */
    void onControlCharReceived(int i);
}
