package com.belvozo.smack.sdk.smack

import com.belvozo.smack.sdk.log.SmackLogger
import com.belvozo.smack.sdk.nfc.NfcConnection
import kotlinx.coroutines.flow.Flow

interface SmackClient {

    /**
     * Emits connection state changes; collectors see each update as a Flow.
     */
    val isConnected: Flow<Boolean>

    /**
     * The connection which is currently established.
     */
    val connection: NfcConnection?

    /**
     * Logger used for NFC traffic of this client.
     */
    val nfcLogger: SmackLogger

    /**
     * Sets up the SMACK client for a new connection.
     *
     * @param nfcConnection connection to build upon
     */
    suspend fun onNewConnection(nfcConnection: NfcConnection)

    /**
     * Sends a byte array to the card
     *
     * @param command byte array representing a SMACK command
     *
     * @return byte array response from card
     */
    suspend fun sendByteArray(command: ByteArray): ByteArray
}
