/*
 * Mode 1 cancels the dispatcher's current callback, and every other mode updates its enabled
 * state.
 */
package app.backnav

class BackActionLambda(
    private val owner: OnBackPressedDispatcher,
    private val mode: Int,
) : () -> Unit {

    override fun invoke() {
        when (mode) {
            0 -> owner.updateEnabled()
            1 -> owner.cancelCallback()
            else -> owner.updateEnabled()
        }
    }
}
