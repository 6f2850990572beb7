package com.belvozo.smack.sdk.smack

import com.belvozo.smack.sdk.smack.request.SmackRequest
import com.belvozo.smack.sdk.smack.response.SmackResponse

/**
 * Contract for exchanging SMACK requests with the card; both calls suspend, so they must run
 * inside a coroutine.
 */
interface SmackApi {

    /**
     * Sends an [SmackRequest] to the card.
     *
     * @param request [SmackRequest] to send
     *
     * @return corresponding [SmackResponse]
     */
    suspend fun sendRequest(request: SmackRequest): SmackResponse

    /**
     * Sends a list of [SmackRequest] consecutively to the card.
     *
     * @param requests list of [SmackRequest] to send
     *
     * @return list of corresponding [SmackResponse].
     */
    suspend fun sendRequests(requests: List<SmackRequest>): List<SmackResponse>
}
