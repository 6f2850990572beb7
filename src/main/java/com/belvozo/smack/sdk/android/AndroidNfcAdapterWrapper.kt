package com.belvozo.smack.sdk.android

import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.NfcA
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.belvozo.smack.sdk.nfc.NfcConnection

/**
 * Lets an activity receive NFC tag intents while it is resumed (foreground dispatch), and turns
 * the tag in such an intent into an [NfcConnection].
 */
class AndroidNfcAdapterWrapper {
    fun onCreate(activity: AppCompatActivity) {
        // Without an NFC adapter nothing is registered and tags never reach the activity.
        val nfcAdapter = NfcAdapter.getDefaultAdapter(activity) ?: return
        // SINGLE_TOP delivers the tag to the running activity's onNewIntent rather than starting a
        // new instance.
        val intent = Intent(activity, activity.javaClass).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // Mutable, because the system fills in the tag extras when it sends this intent.
        val pendingIntent = PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE)
        activity.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onResume(owner: LifecycleOwner) = nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null)

            override fun onPause(owner: LifecycleOwner) = nfcAdapter.disableForegroundDispatch(activity)
        })
    }

    /** The connection to the intent's tag, or null when it holds no NfcA tag. */
    @Suppress("DEPRECATION")
    fun getNfcConnection(intent: Intent): NfcConnection? {
        val tag = intent.getParcelableExtra<Tag>(NfcAdapter.EXTRA_TAG) ?: return null
        return NfcA.get(tag)?.let { AndroidNfcConnection(it) }
    }
}
