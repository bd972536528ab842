/*
 * Pairs a URL to refresh with whether the browser must restart.
 */
package com.intellij.bro.simulations

data class ShortVideoRefreshPlan(
    val refreshUrl: String,
    val shouldRestartBrowser: Boolean,
)
