package app.backnav

class BackEventLambda(
    private val owner: OnBackPressedDispatcher,
    private val mode: Int,
) : (BackEvent) -> Unit {

    override fun invoke(backEvent: BackEvent) {
        when (mode) {
            0 -> {
                // The most recently added enabled callback wins; null if none is enabled.
                val callback = owner.onBackPressedCallbacks.findLast { it.enabled }
                // Any callback already in progress is cancelled before the new one is recorded.
                if (owner.currentCallback != null) {
                    owner.cancelCallback()
                }
                owner.currentCallback = callback
            }
            else -> {
                // The matching callback is looked up, but no progress is passed on to it
                val callback = owner.currentCallback ?: owner.onBackPressedCallbacks.findLast { it.enabled }
            }
        }
    }
}
