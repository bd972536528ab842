package com.intellij.bro.utils

/** A brick of a map: where it stands, what it is and how many hits it takes. */
data class BrickBreakerMapBrick(val cell: MapCell, val kind: BrickBreakerMapBrickKind, val maxHealth: Int)
