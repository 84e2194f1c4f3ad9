/*
 * Binds a fixed value to onChange, so invoking it calls onChange(value). It fits where a
 * no-argument action is needed.
 */
package com.torsatec.ui.screens

class ValueChangeAction(
    private val onChange: (String) -> Unit,
    private val value: String
) : () -> Unit {

    override fun invoke() {
        onChange(value)
    }

}
