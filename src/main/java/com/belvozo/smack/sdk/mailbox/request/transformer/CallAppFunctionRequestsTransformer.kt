package com.belvozo.smack.sdk.mailbox.request.transformer

import com.belvozo.smack.sdk.mailbox.SmackMailbox
import com.belvozo.smack.sdk.mailbox.request.CallAppFunctionRequest
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions
import com.belvozo.smack.sdk.smack.request.SmackRequest
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * This class is responsible for transforming CallApp() + Data into a list of SmackRequest
 *
 * @property mailbox
 * @property index of CallApp()
 * @property data to write
 *
 * Transformation lives in [callAppFunctionRequests]
 */
class CallAppFunctionRequestsTransformer(
    private val mailbox: SmackMailbox,
    private val index: Byte,
    private val data: ByteArray = byteArrayOf(),
) {

    /**
     * Builds a new request on every access, always addressed to mailbox word 0 with the given
     * CallApp() index.
     */
    private val callAppFunctionRequest: CallAppFunctionRequest
        get() = CallAppFunctionRequest(mailbox.wordAddress(MailboxWordIndex.CALL_APP_FUNCTION_WORD_INDEX), index)

    /**
     * @return all [SmackRequest]s which are necessary to run callAppFunction() +
     * Data with their corresponding [SmackRequest.requestPayload]
     */
    val callAppFunctionRequests: List<SmackRequest>
        get() {
            // The CallApp() request always comes first, so the list is never empty and it occupies
            // word 0.
            val requests = mutableListOf<SmackRequest>(callAppFunctionRequest)
            // Data words are written right after the CallApp() word
            val wordIndexOffset = requests.size
            // Data words are addressed at wordIndex + 1, so each lands after the CallApp() word
            // and never overwrites it.
            with(ByteArrayWordExtensions) {
                data.sliceWordsPadded { wordIndex, word ->
                    requests.add(
                        WriteWordSmackRequest(
                            mailbox.wordAddress(wordIndex + wordIndexOffset),
                            word,
                        )
                    )
                }
            }
            return requests
        }
}
