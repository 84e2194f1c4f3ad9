/*
 * Binds a string to a one-argument action, giving a no-argument callback that passes it on.
 */
package com.torsatec.ui.screens

internal class InvokeWithValueAction(private val action: (String) -> Unit, val value: String) : () -> Unit {
    override fun invoke() {
        action.invoke(value)
    }
}
