package com.intellij.bro.utils

/** Where a game of Snake stands. */
enum class SnakeStatus { RUNNING, GAME_OVER, CLEARED }
