/*
 * Builds the raw bytes written to an NFC tag for a SaveTagAction, and splits byte arrays into
 * equal blocks. assembleNdefMessage puts an optional URI record and Android package record before
 * a text record, encodes the message, then wraps it between a fixed prefix plus length field and a
 * closing 0xFE, 0x00 pair.
 */
package com.calrifen.model

import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.util.Log

object LockActionNdefExtensions {
  /**
   * Placed at the front of every assembled result; index 14 of this array is overwritten on each
   * call.
   */
  val NDEF_PREFIX =
    byteArrayOf(
      0x05.toByte(), 0xC0.toByte(), 0xBE.toByte(), 0xEF.toByte(), 0xDE.toByte(), 0xAD.toByte(),
      0x00.toByte(), 0x00.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(), 0xFF.toByte(),
      0xE1.toByte(), 0x10.toByte(), 0x00.toByte(), 0x0F.toByte(), 0x03.toByte(),
    )

  /**
   * Throws if tag is null or empty. The first character is only a flag, where '1' adds the URI and
   * package records, and it is dropped before the rest becomes the text record.
   */
  suspend fun SaveTagAction.assembleNdefMessage(lockId: Long): ByteArray? {
    var records = arrayOf<NdefRecord>()
    var tag = this.tag!!
    if (tag[0] == '1') {
      val urlRecord = createUriRecord("lock.vendor.example")
      val packageRecord = createAndroidPackageRecord("com.example.lockapp")
      records = records + urlRecord + packageRecord
    }
    tag = tag.substring(1)

    val textRecord = createTextRecord(tag)
    records += textRecord
    val ndefMessage = NdefMessage(records)
    val ndefMessageByteArray = ndefMessage.toByteArray()
    // A length below 0xFF takes one byte; a longer one is 0xFF followed by two big-endian bytes.
    val length = ndefMessage.byteArrayLength
    val ndefMessageLengthByteArray = if (length < 0xFF) byteArrayOf(length.toByte())
      else byteArrayOf(0xFF.toByte(), (length shr 8).toByte(), length.toByte())
    // Integer division, so a 30-byte message gives (30 + 10) / 8 = 5.
    val totalBytes = (ndefMessageByteArray.size + 10) / 8
    NDEF_PREFIX[14] = totalBytes.toByte()
    var bytes = NDEF_PREFIX
    bytes += ndefMessageLengthByteArray
    bytes += ndefMessageByteArray
    bytes += byteArrayOf(0xFE.toByte(), 0x00.toByte())
    Log.i("SmackNfc", "Write custom tag total bytes length: ${bytes.size}")
    return bytes
  }

  fun toPaddedByteArray(
    inputBytes: ByteArray,
    chunkSize: Int,
  ): List<ByteArray> {
    // With 10 input bytes and chunkSize 4, the padding is (4 - 2) % 4 = 2 bytes, giving three
    // chunks. Empty input gives an empty list, and a chunkSize of 0 throws.
    val paddingSize = (chunkSize - (inputBytes.size % chunkSize)) % chunkSize
    val paddingBytes = ByteArray(paddingSize) { 0xFF.toByte() }
    val paddedBytes = inputBytes + paddingBytes
    val result = mutableListOf<ByteArray>()
    for (i in paddedBytes.indices step chunkSize) {
      val chunk = paddedBytes.sliceArray(i until i + chunkSize)
      result.add(chunk)
    }
    return result
  }

  private fun createUriRecord(uri: String): NdefRecord {
    val uriBytes = uri.toByteArray()
    val payload = ByteArray(uriBytes.size + 1)
    payload[0] = 0x04 // URI Identifier Code for "https://"
    System.arraycopy(uriBytes, 0, payload, 1, uriBytes.size)
    return NdefRecord(
      NdefRecord.TNF_WELL_KNOWN,
      NdefRecord.RTD_URI,
      ByteArray(0), // No ID
      payload,
    )
  }

  /**
   * Uses the Android Application Record type, which tells Android which app should handle the tag.
   */
  private fun createAndroidPackageRecord(packageName: String): NdefRecord {
    val packageNameBytes = packageName.toByteArray()
    val type = "android.com:pkg".toByteArray()
    val id = byteArrayOf() // No ID
    return NdefRecord(
      NdefRecord.TNF_EXTERNAL_TYPE,
      type,
      id,
      packageNameBytes,
    )
  }

  private fun createTextRecord(text: String): NdefRecord = NdefRecord.createTextRecord("en", text)
}
