/*
 * Four brick kinds, declared in an order that fixes their ordinal values.
 */
package com.intellij.bro.simulations

enum class BrickKind {
  BREAKABLE,
  STURDY,
  INDESTRUCTIBLE,
  FRAGILE,
}
