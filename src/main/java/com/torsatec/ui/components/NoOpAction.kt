/*
 * Stateless function object whose invoke does nothing; one instance serves every caller.
 */
package com.torsatec.ui.components

object NoOpAction : () -> Unit {
    override fun invoke() {}
}
