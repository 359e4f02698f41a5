/*
 * Adds a transient HTTP status to Result; route handlers copy it into the response status code,
 * and setStatus returns this for chaining.
 */
package com.galnevel.vertx;

public class HttpResponse<T> extends Result<T> {
    private transient int status;


    public int getStatus() {
        return status;
    }

    public HttpResponse<T> setStatus(int status) {
        this.status = status;
        return this;
    }

}
