package com.belvozo.smack.sdk.mailbox

/**
 * The word is the command byte 0x0A, then the function index, then two zero bytes.
 */
object MailboxWordFactory {
    const val CALL_APP_FUNCTION: Byte = 0x0A

    /** The first mailbox word of a message: which application function handles it. */
    fun createCallAppFunction(appFunctionIndex: Byte) = byteArrayOf(CALL_APP_FUNCTION, appFunctionIndex, 0, 0)
}
