/*
 * Generic outcome holder pairing a success flag with a payload; setters return this for chaining,
 * and the no-arg constructor leaves success false and data null.
 */
package com.galnevel.vertx;

public class Result<T> {
    private boolean success;
    private T data;

    public Result(T data, boolean success) {
        this.data = data;
        this.success = success;
    }

    public Result() {

    }

    public boolean getSuccess() {
        return success;
    }

    public Result<T> setSuccess(boolean success) {
        this.success = success;
        return this;
    }

    public T getData() {
        return data;
    }

    public Result<T> setData(T data) {
        this.data = data;
        return this;
    }

}
