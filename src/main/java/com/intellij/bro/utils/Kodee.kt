package com.intellij.bro.utils

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

// Placeholders for the Kodee figures: the art is missing, so each one is a solid shape of its own colour.

@Composable
fun KodeeStanding2D(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFF7F52FF))

@Composable
fun KodeeDance2D(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFFE24462))

@Composable
fun KodeeNoticeMe2D(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFFF7A21B))

@Composable
fun KodeeAngry2D(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFFD50000))

@Composable
fun KodeeSitDown2D(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFF00B0A8))

@Composable
fun Kodee3DSpinning(modifier: Modifier = Modifier) = KodeePlaceholder(modifier, Color(0xFF2F80ED))

@Composable
private fun KodeePlaceholder(modifier: Modifier, color: Color) {
  Canvas(modifier) { drawRect(color) }
}
