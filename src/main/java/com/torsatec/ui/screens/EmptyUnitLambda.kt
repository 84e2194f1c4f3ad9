/*
 * Shared no-op callback, usable wherever a () -> Unit is required.
 */
package com.torsatec.ui.screens

internal val EmptyUnitLambda: () -> Unit = {}
