package com.selranix.server;

import lombok.Data;

@Data
public class R {

    public static final int SUCCESS = 20000;
    public static final int FAILED = -1;

    public int code;

    public boolean success;

    public String message;

    public Object data;

    public R(int code, boolean c, String msg, Object data) {
        this.code = code;
        this.success = c;
        this.message = msg;
        this.data = data;
    }

    public R() {
    }

    public static R success() {
        return new R(SUCCESS, true, "操作成功！", null);
    }

    public static R success(Object data) {
        return new R(SUCCESS, true, "操作成功！", data);
    }

    public static R success(String msg) {
        return new R(SUCCESS, true, msg, null);
    }

    public static R success(int code) {
        return new R(code, true, "操作成功！", null);
    }

    public static R error(String msg) {
        return new R(FAILED, false, msg, null);
    }

    public static R error(int code) {
        return new R(code, false, "操作失败！", null);
    }


    public R setCode(int code) {
        this.code = code;
        return this;
    }


    public R setMessage(String message) {
        this.message = message;
        return this;
    }


    public R setData(Object data) {
        this.data = data;
        return this;
    }
}
