package com.welnezo

import com.welnezo.`LinkFollowing$$ExternalSyntheticApiModelOutline0` as Wrappers
import javax.crypto.Mac
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM: the wrappers call straight through to the platform and library classes. */
class PlatformWrappersTest {
    @Test
    fun wrappersCallThrough() {
        assertEquals("lock.db", Wrappers.m("lock.db").file)
        val mac = Mac.getInstance("HmacSHA256")
        assertEquals(mac, Wrappers.m(mac).mac)
    }
}
