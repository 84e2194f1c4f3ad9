/*
 * Maps a number to a value chosen by mode: 0 gives two hex digits, 1 gives 30, any other mode
 * gives 24.
 */
package com.torsatec.ui.screens

internal class HexByteMapper(
    private val mode: Int
) : Function1<Any?, Any?> {

    companion object {
        val hexFormatter = HexByteMapper(0)
        val thirtyProvider = HexByteMapper(1)
        val twentyFourProvider = HexByteMapper(2)
    }

    override fun invoke(p1: Any?): Any? {
        return when (mode) {
            // toByte keeps the low 8 bits, so 255 formats as ff and 256 as 00.
            0 -> String.format("%02x", (p1 as Number).toByte())
            1 -> (p1 as Number).let { 30 }
            else -> (p1 as Number).let { 24 }
        }
    }
}
