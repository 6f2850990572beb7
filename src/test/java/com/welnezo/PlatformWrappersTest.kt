package com.welnezo

import javax.crypto.Mac
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM: the wrappers call straight through to the platform and library classes. */
class PlatformWrappersTest {
    @Test
    fun wrappersCallThrough() {
        assertEquals("lock.db", PlatformWrappers.createFileSystemException("lock.db").file)
        // Every standard JVM has HmacSHA256, so this runs without an Android runtime.
        val mac = Mac.getInstance("HmacSHA256")
        assertEquals(mac, PlatformWrappers.createCryptoObject(mac).mac)
    }
}
