/*
 * Size categories for Ball: BIG doubles and SMALL halves NORMAL radius.
 */
package com.intellij.bro.simulations

internal enum class BallSize { NORMAL, BIG, SMALL }
