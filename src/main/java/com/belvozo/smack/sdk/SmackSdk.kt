package com.belvozo.smack.sdk

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.belvozo.smack.sdk.android.AndroidNfcAdapterWrapper
import com.belvozo.smack.sdk.application.lock.CalriFenApi
import com.belvozo.smack.sdk.application.lock.LockApi
import com.belvozo.smack.sdk.mailbox.MailboxApi
import com.belvozo.smack.sdk.mailbox.SmackMailboxApi
import com.belvozo.smack.sdk.smack.DefaultSmackClient
import com.belvozo.smack.sdk.smack.SmackClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Entry point of the SDK: hands the tags that an activity receives to the [smackClient], and
 * offers the lock and mailbox APIs over it.
 */
class SmackSdk private constructor(
    val smackClient: SmackClient,
    private val nfcAdapterWrapper: AndroidNfcAdapterWrapper,
    val coroutineDispatcher: CoroutineDispatcher,
) {
    /**
     * Declared before lockApi, which is built over it; property initializers run top to bottom.
     */
    val mailboxApi: MailboxApi = SmackMailboxApi(smackClient)
    val lockApi: LockApi = CalriFenApi(smackClient, mailboxApi)

    /** Makes [activity] receive NFC tag intents while it is resumed. */
    fun onCreate(activity: AppCompatActivity) = nfcAdapterWrapper.onCreate(activity)

    /** Connects to the tag of an NFC intent; other intents are ignored. */
    fun onNewIntent(intent: Intent) {
        // Intents without an NfcA tag return here, before any coroutine is started.
        val connection = nfcAdapterWrapper.getNfcConnection(intent) ?: return
        // A new scope per intent; the connection is handled on coroutineDispatcher, not on the
        // thread that delivered the intent.
        CoroutineScope(coroutineDispatcher).launch { smackClient.onNewConnection(connection) }
    }

    /**
     * Defaults are DefaultSmackClient, a new adapter wrapper and Dispatchers.IO. Each setter
     * returns the builder, so calls chain.
     */
    class Builder {
        private var smackClient: SmackClient = DefaultSmackClient()
        private var nfcAdapterWrapper = AndroidNfcAdapterWrapper()
        private var coroutineDispatcher: CoroutineDispatcher = Dispatchers.IO

        fun setSmackClient(smackClient: SmackClient) = apply { this.smackClient = smackClient }

        fun setNfcAdapterWrapper(nfcAdapterWrapper: AndroidNfcAdapterWrapper) = apply { this.nfcAdapterWrapper = nfcAdapterWrapper }

        fun setCoroutineDispatcher(coroutineDispatcher: CoroutineDispatcher) = apply { this.coroutineDispatcher = coroutineDispatcher }

        fun build() = SmackSdk(smackClient, nfcAdapterWrapper, coroutineDispatcher)
    }
}
