package com.intellij.bro.utils

/** A cell of a game board: x is the column and y the row. */
data class MapCell(val x: Int, val y: Int)
