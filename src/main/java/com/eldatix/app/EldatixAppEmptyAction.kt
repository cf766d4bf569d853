/*
 * A stateless no-op action, with one shared instance serving every caller.
 */
package com.eldatix.app

internal object EldatixAppEmptyAction : () -> Unit {
    override fun invoke() = Unit
}
