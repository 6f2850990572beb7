package com.belvozo.smack.sdk.android

import android.nfc.tech.NfcA
import com.belvozo.smack.sdk.nfc.NfcConnection

/**
 * An [NfcConnection] over Android's NfcA technology.
 */
class AndroidNfcConnection(private val nfcA: NfcA) : NfcConnection {
    /** Connecting an already connected tag keeps the link. */
    override fun connect() {
        if (!nfcA.isConnected) nfcA.connect()
    }

    override fun isConnected() = nfcA.isConnected

    /**
     * Blocks until the tag answers, and throws IOException when the tag is lost or does not answer
     * in time.
     */
    override fun sendByteArray(command: ByteArray): ByteArray = nfcA.transceive(command)

    override fun disconnect() = nfcA.close()
}
