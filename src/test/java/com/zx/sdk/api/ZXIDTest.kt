/*
 * Tests ZXID: unparseable aids text leaves an empty object and logs under ErrorLogger.TAG, and
 * expiry compares against expiredTime in epoch seconds.
 */
package com.zx.sdk.api

import com.zx.core.http.ErrorLogger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class ZXIDTest {

    @Test
    fun aidsAreReadFromTheirJsonAndBadTextGivesAnEmptyObject() {
        val id = ZXID()
        id.setAids("""{"app":"42"}""")
        assertEquals("42", id.aids.getString("app"))

        id.setAids("not json")
        assertEquals(0, id.aids.length())
        assertTrue(ShadowLog.getLogsForTag(ErrorLogger.TAG).isNotEmpty())
    }

    @Test
    fun idExpiresAtItsExpiryTimeInSeconds() {
        val id = ZXID()
        // A fresh ZXID counts as expired.
        assertTrue(id.isExpired)
        // One minute ahead, given in seconds rather than milliseconds, makes it valid.
        id.expiredTime = System.currentTimeMillis() / 1000 + 60
        assertFalse(id.isExpired)
    }
}
