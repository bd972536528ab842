/*
 * Identifies a restorable feed by its tag and starting URL.
 */
package com.intellij.bro.simulations

data class ShortVideoRestorableFeed(
    val primaryTag: String,
    val landingUrl: String,
)
