package com.belvozo.smack.sdk.mailbox.request

import com.belvozo.smack.sdk.mailbox.MailboxWordFactory
import com.belvozo.smack.sdk.smack.request.WriteWordSmackRequest

/**
 * Represents a call application function request that will establish a secure channel to the SmAcK.
 * @param wordAddress The word address that will be used to send this request.
 * @param appFunctionIndex The index of the application function to use.
 */
internal class CallAppFunctionRequest(wordAddress: ByteArray, appFunctionIndex: Byte) : WriteWordSmackRequest(
    wordAddress,
    MailboxWordFactory.createCallAppFunction(appFunctionIndex)
)
