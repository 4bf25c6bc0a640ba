package com.draratro.gaus.client.jvm.storage

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.byteArrayPreferencesKey
import androidx.datastore.preferences.core.edit
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * A JVM storage kept in the DataStore of a [com.draratro.gaus.client.jvm.StorageContext]; its
 * companion encrypts the stored bytes with AES under a key made from the context's phrase.
 */
interface StorageInterface {
    /**
     * Removes this storage's entry.
     */
    fun emptyStorage()

    companion object {
        private const val TRANSFORMATION = "AES/CBC/PKCS5Padding"
        // AES works in 16-byte blocks, and CBC needs an IV of one block.
        private const val IV_SIZE = 16

        /**
         * Reads the IV stored under [key], or makes a random one and stores it there.
         */
        fun getIv(dataStore: DataStore<Preferences>, key: String): ByteArray = runBlocking {
            val ivKey = byteArrayPreferencesKey(key)
            // The IV is made once and then reused for every later read and write under this
            // context. Losing it leaves the stored data unreadable.
            dataStore.data.first()[ivKey] ?: ByteArray(IV_SIZE).also { iv ->
                SecureRandom().nextBytes(iv)
                dataStore.edit { it[ivKey] = iv }
            }
        }

        fun encrypt(bytes: ByteArray, phrase: String?, iv: IvParameterSpec): ByteArray =
            cipher(Cipher.ENCRYPT_MODE, phrase, iv).doFinal(bytes)

        /**
         * Nothing stored decrypts to no bytes; a wrong phrase throws.
         */
        fun decrypt(bytes: ByteArray?, phrase: String?, iv: IvParameterSpec): ByteArray =
            if (bytes == null) ByteArray(0) else cipher(Cipher.DECRYPT_MODE, phrase, iv).doFinal(bytes)

        // The AES-256 key is the SHA-256 digest of the phrase.
        private fun cipher(mode: Int, phrase: String?, iv: IvParameterSpec): Cipher {
            // requireNotNull throws IllegalArgumentException for a null phrase. The SHA-256 digest
            // is 32 bytes, which selects AES-256, and toByteArray encodes the phrase as UTF-8.
            val key = MessageDigest.getInstance("SHA-256").digest(requireNotNull(phrase).toByteArray())
            // A new Cipher per call means concurrent calls share no cipher state.
            return Cipher.getInstance(TRANSFORMATION).apply { init(mode, SecretKeySpec(key, "AES"), iv) }
        }
    }
}
