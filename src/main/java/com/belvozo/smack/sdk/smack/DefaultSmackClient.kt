/*
 * Holds the current NFC connection in a state flow and turns it into a stream of connected or
 * disconnected values. A connection stored by onNewConnection is connected, sent the SmAcK start
 * request, reported, then polled until the tag goes away. sendByteArray forwards bytes to
 * whichever connection is current. Any connect or send error clears the stored connection, which
 * the flow then reports as false.
 */
package com.belvozo.smack.sdk.smack

import com.belvozo.smack.sdk.fake.smack.FakeSmackClient
import com.belvozo.smack.sdk.log.NoOpSmackLogger
import com.belvozo.smack.sdk.log.SmackLogger
import com.belvozo.smack.sdk.nfc.NfcConnection
import com.belvozo.smack.sdk.smack.request.StartSmackRequest

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.transformLatest

/**
 * The isConnected work runs on coroutineDispatcher, and the polling interval is passed to delay,
 * so it is in milliseconds.
 */
class DefaultSmackClient(
    override val nfcLogger: SmackLogger = NoOpSmackLogger(),
    private val connectionPollingInterval: Long = DEFAULT_CONNECTION_POLLING_INTERVAL,
    coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO
) : SmackClient {

    companion object {
        private const val DEFAULT_CONNECTION_POLLING_INTERVAL = 100L
    }

    /**
     * Null means no tag. Error handling resets it to null.
     */
    private val nfcConnectionStateFlow = MutableStateFlow<NfcConnection?>(null)

    /**
     * Cold until collected, so each collector runs its own connect and start request.
     * transformLatest cancels the previous value's setup and polling when a new value arrives.
     */
    override val isConnected: Flow<Boolean> =
        nfcConnectionStateFlow
            .asStateFlow()
            .transformLatest { connection ->
                nfcLogger.logVerbose("SmackNfc -> Flow get new conn")

                if (connection == null) {
                    nfcLogger.logVerbose("SmackNfc -> Lock connect lost")
                    emit(false)
                } else {
                    initSmackConnection(connection = connection)
                }
            }
            .flowOn(coroutineDispatcher)

    override val connection get() = nfcConnectionStateFlow.value

    override suspend fun onNewConnection(nfcConnection: NfcConnection) {
        with(nfcLogger) { logInfo("SmackNfc -> DefaultSmackClient assign new conn") }
        if (nfcConnectionStateFlow.value != null) {
            with(nfcLogger) { logInfo("New connection found. Disconnecting from old connection...") }
            // It is not cool to do this here as it disconnects either a new or already existing
            // connection, independent of where it is coming from, but it is the best to be done at the moment.
            FakeSmackClient.disconnect()
        }
        // Setting the value wakes isConnected. Storing an equal value again is not re-emitted by
        // the state flow.
        nfcConnectionStateFlow.value = nfcConnection
    }

    private suspend fun FlowCollector<Boolean>.initSmackConnection(connection: NfcConnection) {
        try {
            // The start request must go out before connected is reported. Any failure but the
            // collector's cancellation clears the connection, emits false and rethrows to the
            // collector.
            connection.connect()
            enableSmackProtocol(connection)
            // This reports whatever isConnected returns right after the start request, so it may
            // already be false.
            emit(connection.isConnected())
            nfcLogger.logVerbose("SmackNfc -> Init lock connect ${connection.isConnected()}")
            emitOnConnectionLost(connection)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (exception: Exception) {
            onConnectionError(exception)
            emit(false)
            nfcLogger.logVerbose("SmackNfc -> Catch exception: ${exception.message}")
            // Rethrowing ends the isConnected flow for that collector.
            throw exception
        }
    }

    /**
     * With no connection, the IllegalStateException also passes through onConnectionError. Any
     * send failure clears the stored connection.
     */
    override suspend fun sendByteArray(command: ByteArray): ByteArray = try {
        nfcConnectionStateFlow.value?.sendByteArray(command)
            ?: throw IllegalStateException(
                "No connection: An NFC tag must be connected in order to send bytes to it."
            )
    } catch (exception: Exception) {
        onConnectionError(exception)
        throw exception
    }

    private fun enableSmackProtocol(connection: NfcConnection) {
        nfcLogger.logVerbose("Starting SmAcK protocol...")
        // The request is padded the same way as requests sent through DefaultSmackApi, and the
        // reply is ignored.
        val startRequest = StartSmackRequest().toPaddedByteArray()
        connection.sendByteArray(startRequest)
    }

    private fun onConnectionError(exception: Exception) {
        nfcLogger.logError("Connection error", exception)
        // When the value was non-null, clearing it makes isConnected emit false through its null
        // branch.
        nfcConnectionStateFlow.value = null
    }

    private suspend fun FlowCollector<Boolean>.emitOnConnectionLost(connection: NfcConnection) {
        // Poll until the tag is gone, then report the disconnect.
        while (connection.isConnected()) {
            // A removed tag is noticed up to one interval late, which is 100 ms by default.
            delay(connectionPollingInterval)
        }
        nfcLogger.logVerbose("SmackNfc -> Connection lost. (Found with polling interval.)")
        emit(false)
    }
}
