/*
 * Holds query parameters as a map from each name to a list of values, so one name can repeat in a
 * query string. It is filled either by decoding JSON through create or by the setter calls. It can
 * be turned back into JSON or into a URL query string. getUrlParameters walks every name and value
 * in the map's iteration order, joins the pairs with '&' after a leading '?', and passes only the
 * values through urlEncode.
 */
package com.draratro.gaus.client.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Serializable
data class GausParameters (
    val parameters: MutableMap<String, List<String>> = HashMap()
): GausData {
    companion object Factory {
        /**
         * Returns null instead of throwing when the text does not decode to this shape; kotlinx
         * serialization exceptions extend IllegalArgumentException, so they are caught here.
         */
        fun create(json: String): GausParameters? {
            return try {
                GausData.json().decodeFromString(json)
            } catch (ex: IllegalArgumentException) {
                logger.atError().setMessage("create: Ignoring exception").setCause(ex).log()
                null
            }
        }
    }

    fun setParameter(key: String, value: String) {
        // Replaces any earlier values for the key with a single-element list.
        parameters[key] = listOf(value)
    }

    fun setParameters(key: String, values: List<String>) {
        parameters[key] = values
    }

    fun existParameterName(name: String): Boolean {
        return parameters.containsKey(name)
    }

    override fun jsonStringify(): String {
        return json().encodeToString(this)
    }

    fun getUrlParameters(): String {
        // An empty map yields an empty string rather than a lone '?'.
        if (parameters.isEmpty()) {
            return ""
        }

        val str = StringBuilder("?")
        // Cleared after the first pair so that '&' goes only between pairs; a name whose list is
        // empty adds nothing at all.
        var flagFirst = true
        parameters.forEach { entry ->
            entry.value.forEach { value ->
                if (!flagFirst) {
                    str.append('&')
                } else {
                    flagFirst = false
                }
                str.append(entry.key)
                str.append('=')
                // Example: {q=[a b], tag=[x, y&z]} gives ?q=a+b&tag=x&tag=y%26z, though pair order
                // follows the map's iteration.
                str.append(urlEncode(value))
            }
        }

        return str.toString()
    }

    // Percent-encodes reserved characters for a query string; spaces become '+'.
    private fun urlEncode(value: String): String {
        val str = StringBuilder()
        value.forEach {
            // Characters not listed here, including letters, digits and non-ASCII text, are
            // appended unchanged; for example "a/b c" becomes "a%2Fb+c".
            when (it) {
                ' ' -> str.append("+")
                '%' -> str.append("%25")
                '*' -> str.append("%2A")
                '!' -> str.append("%21")
                '"' -> str.append("%22")
                '#' -> str.append("%23")
                '$' -> str.append("%24")
                '&' -> str.append("%26")
                '\'' -> str.append("%27")
                '(' -> str.append("%28")
                ')' -> str.append("%29")
                '+' -> str.append("%2B")
                ',' -> str.append("%2C")
                '/' -> str.append("%2F")
                ':' -> str.append("%3A")
                ';' -> str.append("%3B")
                '=' -> str.append("%3D")
                '?' -> str.append("%3F")
                '@' -> str.append("%40")
                '[' -> str.append("%5B")
                ']' -> str.append("%5D")
                '\n' -> str.append("%0A")
                '\r' -> str.append("%0D")
                '\t' -> str.append("%09")
                '^' -> str.append("%5E")
                '~' -> str.append("%7E")
                '>' -> str.append("%3E")
                '<' -> str.append("%3C")
                '{' -> str.append("%7B")
                '}' -> str.append("%7D")
                '`' -> str.append("%60")
                '\\' -> str.append("%5C")
                else -> str.append(it)
            }
        }
        return str.toString()
    }
}
