/*
 * Holds a fixed set of HTTP client settings, copied once from a mutable Builder whose fields carry
 * the defaults.
 */
package com.zx.http;

import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSocketFactory;

import okhttp3.Interceptor;
import okhttp3.internal.tls.OkHostnameVerifier;

/**
 *
 * HTTP请求
 *
 *
 */
public class HttpClient {

    public final Dispatcher dispatcher;
    public final List<Interceptor> interceptors;
    public final SSLSocketFactory sslSocketFactory;
    public final HostnameVerifier hostnameVerifier;
    public final boolean followRedirects;
    public final int connectTimeout;
    public final int readTimeout;

    public HttpClient(Builder builder) {
        this.dispatcher = builder.dispatcher;
        this.interceptors = CollectionUtils.immutableList(builder.interceptors);
        this.sslSocketFactory = builder.sslSocketFactory;
        this.hostnameVerifier = builder.hostnameVerifier;
        this.followRedirects = builder.followRedirects;
        this.connectTimeout = builder.connectTimeout;
        this.readTimeout = builder.readTimeout;
        // Null entries are rejected after copying, so a Builder holding a null interceptor cannot
        // produce a client.
        if (interceptors.contains(null)) {
            throw new IllegalStateException("Null interceptor: " + interceptors);
        }
    }

    /**
     * 创建构造类
     */
    public static final class Builder {

        public final List<Interceptor> interceptors = new ArrayList<>();

        /**
         * Each Builder gets its own Dispatcher unless the caller replaces it.
         */
        public Dispatcher dispatcher = new Dispatcher();
        /**
         * Has no default and stays null unless the caller sets it.
         */
        public SSLSocketFactory sslSocketFactory;
        public boolean followRedirects = true;
        public HostnameVerifier hostnameVerifier = OkHostnameVerifier.INSTANCE;
        /**
         * Both timeouts default to 7000.
         */
        public int connectTimeout = 7000;
        public int readTimeout = 7000;

    }

}
