/*
 * Progress event sent before a detector runs; current counts from zero.
 */
package app.detect

data class CheckingEvent(val name: String, val current: Int, val total: Int) : ScanEvent() {
    override fun toString(): String = "Checking(name=$name, current=$current, total=$total)"
}
