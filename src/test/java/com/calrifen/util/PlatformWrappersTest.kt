package com.calrifen.util

import javax.crypto.Mac
import kotlin.io.path.`LinkFollowing$$ExternalSyntheticApiModelOutline0` as Wrappers
import org.junit.Assert.assertEquals
import org.junit.Test

/** Plain JVM: the wrappers live in a kotlin.* package, which Robolectric's sandbox does not load. */
class PlatformWrappersTest {
    @Test
    fun wrappersCallThrough() {
        assertEquals("lock.db", Wrappers.m("lock.db").file)
        val mac = Mac.getInstance("HmacSHA256")
        assertEquals(mac, Wrappers.m(mac).mac)
    }
}
