package com.torsatec.ui.screens

import javax.net.ssl.SSLPeerUnverifiedException

// Shared callback wrapper: kind 5 tolerates a null block, unknown kinds return the block's list
class LambdaAdapter(val kind: Int, val block: (() -> Any?)?) : () -> Any? {
    /**
     * Any kind except 5 throws on a null block.
     */
    override fun invoke(): Any? {
        when (kind) {
            // The block's result is discarded and Unit is returned.
            0, 1, 2, 3, 4, 6 -> block!!.invoke()
            5 -> block?.invoke()
            else -> {
                return try {
                    // A null or non-list result throws. Only the SSL exception becomes an empty
                    // list.
                    block!!.invoke() as List<*>
                } catch (e: SSLPeerUnverifiedException) {
                    emptyList<Any?>()
                }
            }
        }
        return Unit
    }
}
