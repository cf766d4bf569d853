/*
 * A second stateless no-op callback that behaves the same as ChatScreenEmptyAction.
 */
package com.eldatix.app.ui

internal object ChatScreenEmptyAction2 : () -> Unit { override fun invoke() {} }
