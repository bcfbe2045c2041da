/* Stand-in for Fast Android Networking's logging interceptor: hands on to OkHttp's own. */
package com.androidnetworking.interceptors;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

public class HttpLoggingInterceptor implements Interceptor {
    /**
     * Only BASIC here; the library also has NONE, HEADERS and BODY.
     */
    public enum Level {
        BASIC
    }

    private final okhttp3.logging.HttpLoggingInterceptor okHttpLogging = new okhttp3.logging.HttpLoggingInterceptor();

    public void setLevel(Level level) {
        okHttpLogging.setLevel(okhttp3.logging.HttpLoggingInterceptor.Level.valueOf(level.name()));
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        return okHttpLogging.intercept(chain);
    }
}
