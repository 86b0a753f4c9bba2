/*
 * Retrofit client for the distribution server: it fetches the app manifest and per-module info as
 * ApiResponse envelopes, and streams file downloads from absolute URLs. The companion builds the
 * interface against a base URL read once from a stored setting, falling back to the built-in
 * address, and every call shares httpClient. Callers use the lazily created apiService, so the
 * setting is read on first use of that property and not again.
 */
package com.ixmeto.offlinemodule.internal.api

import com.ixmeto.offlinemodule.internal.data.model.AppManifest
import com.ixmeto.offlinemodule.internal.data.model.MppManifest
import com.ixmeto.offlinemodule.internal.utilities.SpUtil
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.HeaderMap
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url
import java.util.concurrent.TimeUnit

interface ApiService {

    @GET("module/getAppManifest")
    suspend fun getAppManifest(
        @Query("platform") platform: String,
        @Query("appId") packageName: String,
        @Query("appVersion") versionName: String,
    ): ApiResponse<AppManifest>

    @GET("module/getModuleInfo")
    suspend fun getModuleInfo(
        @Query("platform") platform: String,
        @Query("appId") packageName: String,
        @Query("appVersion") appVersion: String,
        @Query("env") env: String,
        @Query("moduleId") moduleId: String,
        @Query("moduleVersion") moduleVersion: String?,
        @Query("grayPayload") grayPayloadStr: String?
    ): ApiResponse<MppManifest>

    @Streaming
    @GET
    suspend fun download(@Url url: String, @HeaderMap params: Map<String, String>): Response<ResponseBody>

    companion object {

        private const val PROD_URL = "https://distribution.example/"

        // The lazy delegate reads the setting only once, so a changed value takes effect only
        // after a restart. Retrofit requires the base URL to end with "/", or baseUrl throws.
        private val BASE_URL: String by lazy {
            SpUtil.getGrapeStringSetting("qt_server_url") ?: PROD_URL
        }

        fun create(): ApiService {
            return Retrofit.Builder()
                .baseUrl(BASE_URL)
                .client(httpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService::class.java)
        }
    }
}

/**
 * A single client shared by every ApiService call: connecting may take 30 seconds, and each read
 * or write 60 seconds.
 */
val httpClient: OkHttpClient by lazy {
    val logging = HttpLoggingInterceptor()
    logging.level = HttpLoggingInterceptor.Level.BODY
    OkHttpClient.Builder()
        .addInterceptor(logging)
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
}

/**
 * Built on first access, which also fixes BASE_URL at that moment.
 */
val apiService: ApiService by lazy {
    ApiService.create()
}
