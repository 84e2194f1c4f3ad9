/*
 * Holds a lock, a callback list, an enabled flag and an optional cancel action.
 */
package app.backnav

class BackCallbackRegistry(executor: ReportExecutor, reportFullyDrawn: ReportFullyDrawnAction) {
    val lock = Any()
    val callbacks = ArrayList<Any?>()
    var enabled = false
    var cancelAction: (() -> Unit)? = null
}
