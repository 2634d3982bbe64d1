/*
 * Maps a hex token to another hex string by XOR-ing each lowercase hex digit with the key digit at
 * the same position modulo 16. generateKey rebuilds that 16-digit key on every call from constants
 * written into an 8-byte buffer. Output digits stay in 0 to f, so applying transform twice gives
 * back the input.
 */
package io.renreria.sdk.analytics

import java.nio.ByteBuffer
import java.nio.ByteOrder

internal object TokenCipher {

    // region Key Generation

    fun generateKey(): String {
        val key = ByteArray(8) { 0 }
        fillFirstKeyBlock(key)
        fillSecondKeyBlock(key)
        // Each byte becomes two hex digits. Lowercasing keeps the letters in the range fromHexChar
        // accepts.
        return key.joinToString("") { "%02X".format(it) }.lowercase()
    }

    fun fillFirstKeyBlock(key: ByteArray) {
        val b = ByteBuffer.wrap(key)
        b.order(ByteOrder.LITTLE_ENDIAN)
        b.putInt(4, -1172774940) // Save 4 bytes
        // This short overwrites bytes 5 and 6 of the int above. Where puts overlap the later one
        // wins, so the order of calls fixes the key.
        b.putShort(5, 4829.toShort()) // Save 2 bytes
        b.putInt(0, -1888356740) // Save 4 bytes
    }

    fun fillSecondKeyBlock(key: ByteArray) {
        val b = ByteBuffer.wrap(key)
        b.order(ByteOrder.LITTLE_ENDIAN)
        b.putShort(2, 14385.toShort()) // Save 2 bytes
        b.putShort(3, (-351).toShort()) // Save 2 bytes
        // This int is written last and sets bytes 2 through 5, including bytes 4 and 5 from
        // fillFirstKeyBlock. That is why generateKey must run the blocks in this order.
        b.putInt(2, -1138936426) // Save 4 bytes
    }
    // endregion

    // region Transform Function
    fun transform(token: String): String {
        val key = generateKey()
        val keyLen = key.length
        val result = StringBuilder(token)

        for (i in token.indices) {
            val inputVal = fromHexChar(token[i])
            // Uppercase letters also give -1, so they are copied unchanged along with separators.
            if (inputVal == -1) continue // skip invalid hex chars like '-'

            val keyVal = fromHexChar(key[i % keyLen])
            val xorVal = inputVal xor keyVal

            result[i] = toHexChar(xorVal.toChar())
        }
        return result.toString()
    }
    // endregion

    // region Helpers
    fun toHexChar(v: Char): Char {
        val value = v.code and 0xFF
        return when {
            value > 15 -> value.toChar()
            value < 10 -> (value + 48).toChar() // '0' = 48
            else -> ((value - 10) + 97).toChar() // 'a' = 97
        }
    }

    fun fromHexChar(c: Char): Int {
        return when (c) {
            in '0'..'9' -> c - '0'
            in 'a'..'f' -> c - 'a' + 10
            else -> -1 // invalid
        }
    }
    // endregion
}
