/*
 * A stateless no-op callback; invoking it has no effect.
 */
package com.eldatix.app.ui

internal object ChatScreenEmptyAction : () -> Unit { override fun invoke() {} }
