package com.belvozo.smack.sdk.nfc

/**
 * A link to one NFC tag.
 */
interface NfcConnection {
    /**
     * Opens the link, which sendByteArray needs open.
     */
    fun connect()

    fun isConnected(): Boolean

    /** Sends [command] to the tag and returns its answer. */
    fun sendByteArray(command: ByteArray): ByteArray

    fun disconnect()
}
