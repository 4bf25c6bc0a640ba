/*
 * Computes SHA-512 of strings and SHA-1 or SHA-512 of files, returning each digest as lowercase
 * hex with two characters per byte. The file variants pick the algorithm and share one streaming
 * reader.
 */
package com.draratro.gaus.client.internal.crypto

import com.draratro.gaus.client.exceptions.GausConfigurationException
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

internal object HashUtils {
    private const val BUFFER_SIZE: Int = 1024

    // Обчислення хешу з рядка
    fun calcSha512(inputString: String): String {
        try {
            val digest = MessageDigest.getInstance("SHA-512")
            // toByteArray() encodes as UTF-8, so the hash depends on that encoding; the 64 digest
            // bytes yield 128 hex characters.
            val hash = digest.digest(inputString.toByteArray())

            val sb = StringBuilder()
            for (b in hash) {
                // A byte of -1 formats as "ff", so negative bytes still give exactly two digits.
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            throw GausConfigurationException("Missing SHA algorithm", e)
        }
    }

    // Обчислення хешу з файлу
    fun calcSha1FromFile(filePath: String?): String {
        val digest = MessageDigest.getInstance("SHA-1")
        // A null path returns the empty string; a real path gives 40 hex characters.
        return if (filePath != null) {
            calcFromFile(filePath, digest)
        } else {
            ""
        }
    }

    fun calcSha512FromFile(filePath: String): String {
        val digest = MessageDigest.getInstance("SHA-512")
        return calcFromFile(filePath, digest)
    }

    private fun calcFromFile(
        filePath: String,
        digest: MessageDigest,
    ): String {
        try {
            val file = File(filePath)
            // Reads in 1024-byte chunks so a file is never loaded whole; use closes the stream
            // even when a read fails, and an IOException becomes GausConfigurationException.
            FileInputStream(file).use { fis ->
                val byteArray = ByteArray(BUFFER_SIZE)
                var bytesRead: Int
                while ((fis.read(byteArray).also { bytesRead = it }) != -1) {
                    digest.update(byteArray, 0, bytesRead)
                }
            }

            val hash = digest.digest()
            val sb = StringBuilder()
            for (b in hash) {
                sb.append(String.format("%02x", b))
            }
            return sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            throw GausConfigurationException("Missing SHA algorithm", e)
        } catch (e: IOException) {
            throw GausConfigurationException("Error reading the file", e)
        }
    }
}
