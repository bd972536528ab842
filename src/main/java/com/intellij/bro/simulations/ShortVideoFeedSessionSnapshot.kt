/*
 * Records a feed session; with no arguments every field is null or false.
 */
package com.intellij.bro.simulations

data class ShortVideoFeedSessionSnapshot(
  val lastPrimaryTag: String? = null,
  val infiniteMode: Boolean = false,
  val lastPageUrl: String? = null,
  val platformNameAtCapture: String? = null,
)
