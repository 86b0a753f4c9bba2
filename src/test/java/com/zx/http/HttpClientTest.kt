/*
 * Checks that HttpClient copies the builder's interceptor list when constructed, defaults
 * connectTimeout to 7000, and rejects a null interceptor with an IllegalStateException.
 */
package com.zx.http

import okhttp3.Interceptor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class HttpClientTest {

    @Test
    fun clientKeepsItsOwnInterceptorsAndRefusesANullOne() {
        val builder = HttpClient.Builder()
        val logging = Interceptor { chain -> chain.proceed(chain.request()) }
        builder.interceptors.add(logging)
        val client = HttpClient(builder)
        // This interceptor is added after construction, so the client still holds only one.
        builder.interceptors.add(logging)
        assertEquals(listOf(logging), client.interceptors)
        assertEquals(7000, client.connectTimeout)

        builder.interceptors.add(null)
        assertThrows(IllegalStateException::class.java) { HttpClient(builder) }
    }
}
