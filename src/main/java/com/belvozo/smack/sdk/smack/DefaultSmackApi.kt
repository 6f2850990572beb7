/*
 * Sends SmAcK requests through a SmackClient and checks each reply: the padded request goes out as
 * bytes, the reply is parsed, and a ResponseException carrying the parsed response is thrown
 * unless the reply names the sent command.
 */
package com.belvozo.smack.sdk.smack

import com.belvozo.smack.sdk.nfc.communication.toHexString
import com.belvozo.smack.sdk.smack.exception.ResponseException
import com.belvozo.smack.sdk.smack.request.SmackRequest
import com.belvozo.smack.sdk.smack.response.SmackResponse

internal class DefaultSmackApi(private val smackClient: SmackClient) : SmackApi {

    override suspend fun sendRequest(request: SmackRequest): SmackResponse {
        val responseByteArray = smackClient.sendByteArray(request.toPaddedByteArray())
        val response = SmackResponse.fromByteArray(responseByteArray)
        // A reply without a commandResponse compares as null, so it also fails.
        if (request.command != response.commandResponse?.relatedSmackCommand) {
            throw ResponseException(
                userMessage = "Command ${request.command} " +
                        "(${byteArrayOf(request.command.value).toHexString()}) not acknowledged.",
                smackResponse = response
            )
        }
        return response
    }

    /**
     * Requests go out one after another in list order, and the first failure stops the rest.
     */
    override suspend fun sendRequests(requests: List<SmackRequest>) = requests.map {
        sendRequest(it)
    }
}
