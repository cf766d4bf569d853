package com.eldatix.app.ui

internal object NoOpListHandler : (List<String>) -> Unit {
    override fun invoke(items: List<String>) {
    }
}
