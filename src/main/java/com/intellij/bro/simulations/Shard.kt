package com.intellij.bro.simulations

/**
 * Immutable data class; shards with equal fields are equal and hash alike.
 */
private data class Shard(
    val angleDeg: Float,
    val wFrac: Float,
    val hFrac: Float,
    val spin: Float,
)
