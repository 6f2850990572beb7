/*
 * Encrypts and decrypts byte arrays with AES on single 16-byte blocks and chains the blocks by
 * hand. Encryption XORs each plain block with the previous ciphertext block, and decryption XORs
 * each decrypted block with the previous ciphertext block to reverse that. Both chained paths
 * split their input with slice16ByteBlocksPadded. Each block then passes the 16-byte checks in
 * encrypt16Byte or decrypt16Byte before a Cipher is built for it.
 */
package com.belvozo.smack.sdk.cryptography

import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.slice16ByteBlocksPadded
import com.belvozo.smack.sdk.nfc.communication.ByteArrayWordExtensions.xor

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

object Cryptography {

    private const val TRANSFORMATION = "AES/ECB/NoPadding"
    private const val ALGORITHM = "AES"

    const val BLOCK_SIZE_BYTES = 16

    // Each plain block is XORed with the previous encrypted block before it is encrypted.
    fun encryptToXORed16ByteBlocks(plain: ByteArray, key: ByteArray): ByteArray {
        var encrypted = byteArrayOf()
        // Starts null, so the first block is encrypted without any XOR. After that it holds the
        // last ciphertext block.
        var xorBlock: ByteArray? = null
        plain.slice16ByteBlocksPadded { i, blockToEncrypt ->
            val encryptedBlock = encryptWithXORdBlock(xorBlock, blockToEncrypt, key)
            encrypted += encryptedBlock
            xorBlock = encryptedBlock
        }
        return encrypted
    }

    private fun encryptWithXORdBlock(xorBlock: ByteArray?, block: ByteArray, key: ByteArray) = when {
        xorBlock != null -> encrypt16Byte(
            block.xor(xorBlock),
            key
        )
        else -> encrypt16Byte(block, key)
    }

    /**
     * Reverses encryptToXORed16ByteBlocks with the same key. The input is split into blocks the
     * same way.
     */
    fun decryptFromXORed16ByteBlocks(encrypted: ByteArray, key: ByteArray): ByteArray {
        var plain = byteArrayOf()
        // Keeps the previous ciphertext block, not the plaintext, because encryption chained on
        // ciphertext. It starts null, so the first block is only decrypted.
        var lastEncryptedBlock: ByteArray? = null
        encrypted.slice16ByteBlocksPadded { index, encryptedBlock ->
            plain += decryptWithXORdBlock(lastEncryptedBlock, encryptedBlock, key)
            lastEncryptedBlock = encryptedBlock
        }
        return plain
    }

    private fun decryptWithXORdBlock(lastEncryptedBlock: ByteArray?, encryptedBlock: ByteArray, key: ByteArray) = when {
        // For ciphertext blocks C1 and C2, P2 = D(C2) xor C1. This matches how encryption produced
        // C2 = E(P2 xor C1).
        lastEncryptedBlock != null -> decrypt16Byte(
            encryptedBlock,
            key
        ).xor(lastEncryptedBlock)
        else -> decrypt16Byte(encryptedBlock, key)
    }

    /**
     * Any array that is not exactly 16 bytes fails takeIf and reaches the exception. With
     * NoPadding, the cipher itself would not pad it either.
     */
    fun encrypt16Byte(plain: ByteArray, key: ByteArray) = plain.takeIf { it.count() == BLOCK_SIZE_BYTES }?.let {
        encrypt(it, key)
    } ?: throw IllegalArgumentException(
        "The accepted block size is 16 bytes but the byte array to encrypt has ${plain.size} bytes. " +
                "Add random padding bytes manually, if the input is too short."
    )

    fun decrypt16Byte(encrypted: ByteArray, key: ByteArray) = encrypted.takeIf { it.count() == BLOCK_SIZE_BYTES }?.let {
        decrypt(it, key)
    } ?: throw IllegalArgumentException(
        "The accepted block size is 16 bytes but the byte array to decrypt has ${encrypted.size} bytes."
    )

    private fun encrypt(plain: ByteArray, key: ByteArray) = cipher(key, Cipher.ENCRYPT_MODE).doFinal(plain)

    private fun decrypt(encrypted: ByteArray, key: ByteArray) = cipher(key, Cipher.DECRYPT_MODE).doFinal(encrypted)

    /**
     * A new Cipher is created and initialised for every block. The key must have an AES length of
     * 16, 24 or 32 bytes, or init throws.
     */
    private fun cipher(key: ByteArray, mode: Int) = Cipher.getInstance(TRANSFORMATION).apply {
        init(
            mode,
            SecretKeySpec(key, ALGORITHM)
        )
    }
}
