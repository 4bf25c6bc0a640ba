/*
 * Converts between bytes and standard Base64 text by hand, using one shared 64-character alphabet,
 * and rewrites URL-safe Base64 into the padded standard form that decode accepts.
 */
package com.draratro.gaus.client.internal.crypto

internal object Base64Utils {
    private val base64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"

    fun decode(base64String: String): ByteArray {
        // Reverse lookup from character code to alphabet index, rebuilt on every call; characters
        // outside the alphabet, '=' included, map to -1.
        val base64Map = IntArray(256) { -1 }
        base64Chars.forEachIndexed { index, c -> base64Map[c.code] = index }

        val padding = base64String.count { it == '=' }
        // Output size is the text length in bits divided by 8, minus the '=' count: "TWE=" gives
        // 4*6/8-1 = 2 bytes, and the j < len checks below stop padded positions from being
        // written.
        val len = base64String.length * 6 / 8 - padding
        val decodedBytes = ByteArray(len)

        var j = 0
        for (i in base64String.indices step 4) {
            val b1 = base64Map[base64String[i].code]
            val b2 = base64Map[base64String[i + 1].code]
            val b3 = if (i + 2 < base64String.length) base64Map[base64String[i + 2].code] else 0
            val b4 = if (i + 3 < base64String.length) base64Map[base64String[i + 3].code] else 0

            decodedBytes[j++] = ((b1 shl 2) or (b2 shr 4)).toByte()
            if (j < len) decodedBytes[j++] = ((b2 shl 4) or (b3 shr 2)).toByte()
            if (j < len) decodedBytes[j++] = ((b3 shl 6) or b4).toByte()
        }
        return decodedBytes
    }

    fun base64UrlToBase64(base64Url: String): String {
        val base64 = base64Url.replace('-', '+').replace('_', '/')
        // A length of 6 gives two '=' characters; a length that is a multiple of 4 gives 4, which
        // means none are added.
        val padding = 4 - base64.length % 4
        return if (padding < 4) base64.padEnd(base64.length + padding, '=') else base64
    }

    fun encode(input: ByteArray): String {
        val result = StringBuilder()
        var padding = 0
        // Each 3-byte group becomes four characters; a one-byte tail gives two characters plus
        // "==".
        for (i in input.indices step 3) {
            val b1 = input[i].toInt() and 0xFF
            val b2 = if (i + 1 < input.size) input[i + 1].toInt() and 0xFF else { padding++; 0 }
            val b3 = if (i + 2 < input.size) input[i + 2].toInt() and 0xFF else { padding++; 0 }

            val index1 = b1 shr 2
            val index2 = (b1 and 0x03) shl 4 or (b2 shr 4)
            val index3 = (b2 and 0x0F) shl 2 or (b3 shr 6)
            val index4 = b3 and 0x3F

            result.append(base64Chars[index1])
            result.append(base64Chars[index2])
            result.append(if (i + 1 < input.size) base64Chars[index3] else '=')
            result.append(if (i + 2 < input.size) base64Chars[index4] else '=')
        }
        return result.toString()
    }
}
