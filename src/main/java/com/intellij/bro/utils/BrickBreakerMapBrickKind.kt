package com.intellij.bro.utils

/** What a brick of a map is: broken by one hit, by several, or a wall. */
enum class BrickBreakerMapBrickKind { BREAKABLE, STURDY, INDESTRUCTIBLE }
