package com.ixmeto.offlinemodule.internal.api

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import java.util.concurrent.TimeUnit

val httpClient: OkHttpClient by lazy {
    val logging = HttpLoggingInterceptor()
    // BODY level logs full request and response bodies, including downloaded package bytes.
    logging.level = HttpLoggingInterceptor.Level.BODY
    OkHttpClient.Builder()
        .addInterceptor(logging)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

val apiService: ApiService by lazy {
    ApiService.create()
}
