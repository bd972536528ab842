/*
 * Shows a modal settings overlay for the engine. Each time it opens, it copies the engine's
 * shuffle, performance-overlay, lava-lamp shader and per-module flags into local Compose state.
 * The user edits only those copies. Cancel, Escape and Enter discard the edits through
 * onDismiss(false). OK writes the copies back to the engine, toggles every module, moves off the
 * current simulation if it was deactivated, and then reports through onDismiss whether a restart
 * is needed. The caller owns isVisible; the dialog only signals that it wants to be dismissed.
 */
package com.intellij.bro.toolwindow

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import com.intellij.bro.BroBundle
import com.intellij.bro.engine.HeuristicExecutionEngine
import com.intellij.bro.engine.SimulationType
import org.jetbrains.jewel.bridge.retrieveColorOrNull
import org.jetbrains.jewel.foundation.theme.JewelTheme
import org.jetbrains.jewel.ui.component.Checkbox
import org.jetbrains.jewel.ui.component.DefaultButton
import org.jetbrains.jewel.ui.component.Link
import org.jetbrains.jewel.ui.component.OutlinedButton
import org.jetbrains.jewel.ui.component.Text
import org.jetbrains.jewel.ui.typography

@Composable
fun BroSettingsDialog(
  engine: HeuristicExecutionEngine,
  isVisible: Boolean,
  onDismiss: (restartNeeded: Boolean) -> Unit
) {
  // Local states
  val localActiveModules = remember(isVisible) { 
    // Keying remember on isVisible rebuilds this map on every open and close, so edits from a
    // cancelled session never carry over. While hidden the map stays empty. On open, every
    // SimulationType gets an entry, and a type missing from engine.activeModules counts as false
    // because of the == true check.
    mutableStateMapOf<SimulationType, Boolean>().apply {
      if (isVisible) {
        SimulationType.entries.forEach { this[it] = engine.activeModules[it] == true }
      }
    }
  }
  // These flags follow the same rule: they are re-read from the engine on each open and reset to
  // false while hidden.
  val shuffleMode = remember(isVisible) { mutableStateOf(if (isVisible) engine.isShuffleMode else false) }
  val showPerfOverlay = remember(isVisible) { mutableStateOf(if (isVisible) engine.showPerfOverlay else false) }
  val useShaderLavaLamp = remember(isVisible) { mutableStateOf(if (isVisible) engine.useShaderLavaLamp else false) }
  
  // Focus logic
  val focusRequester = remember { FocusRequester() }
  
  // Focus is requested when the dialog opens so the backdrop's key handler receives Escape and
  // Enter without the user clicking first.
  LaunchedEffect(isVisible) {
    if (isVisible) {
      focusRequester.requestFocus()
    }
  }
  
  AnimatedVisibility(
    visible = isVisible,
    modifier = Modifier.fillMaxSize(),
    enter = fadeIn(),
    exit = fadeOut()
  ) {
    Box(
      modifier = Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.4f))
        .focusRequester(focusRequester)
        .focusable()
        .onKeyEvent { 
          // Escape, Enter and numpad Enter all act as cancel, not confirm. Only KeyDown is
          // handled, so one key press dismisses once, and returning true consumes the event.
          if (it.type == KeyEventType.KeyDown && (it.key == Key.Escape || it.key == Key.Enter || it.key == Key.NumPadEnter)) {
            onDismiss(false)
            true
          } else false
        }
        .clickable { /* swallows clicks on the backdrop */ }
    ) {
      // Settings panel
      Column(
        modifier = Modifier
          .align(Alignment.Center)
          .widthIn(max = 400.dp)
          .padding(24.dp)
          .clip(RoundedCornerShape(16.dp))
          .background(retrieveColorOrNull("Panel.background") ?: Color.DarkGray)
          .padding(16.dp)
      ) {
        Text(
          text = BroBundle.message("bro.settings.title"),
          style = JewelTheme.typography.h1TextStyle,
          modifier = Modifier.padding(bottom = 16.dp)
        )
        
        // The checkbox writes only to the local state; the engine is unchanged until OK.
        Row(verticalAlignment = Alignment.CenterVertically) {
          Checkbox(
            checked = shuffleMode.value,
            onCheckedChange = { shuffleMode.value = it }
          )
          Text(BroBundle.message("bro.settings.shuffle"))
        }
        
        Row(verticalAlignment = Alignment.CenterVertically) {
          Checkbox(
            checked = showPerfOverlay.value,
            onCheckedChange = { showPerfOverlay.value = it }
          )
          Text(BroBundle.message("bro.settings.performance.overlay"))
        }
        
        Spacer(Modifier.height(16.dp))
        Text(
          text = BroBundle.message("bro.settings.active.modules"), 
          style = JewelTheme.typography.h2TextStyle
        )
        
        // Check all and Uncheck all set every entry in the local map and leave the engine alone,
        // so Cancel still undoes them.
        Row(modifier = Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
          Link(
            text = BroBundle.message("bro.settings.check.all"),
            onClick = { 
              SimulationType.entries.forEach { localActiveModules[it] = true } 
            }
          )
          Spacer(Modifier.width(16.dp))
          Link(
            text = BroBundle.message("bro.settings.uncheck.all"),
            onClick = { 
              SimulationType.entries.forEach { localActiveModules[it] = false } 
            }
          )
        }
        
        // The module list is capped at 300dp and scrolls, so a long SimulationType list does not
        // push the buttons out of the panel.
        Column(
          modifier = Modifier
            .heightIn(max = 300.dp)
            .verticalScroll(rememberScrollState())
        ) {
          // One row is built per SimulationType, in enum declaration order, and each reads its
          // checked state from the local map.
          SimulationType.entries.forEach { type ->
            val checked = localActiveModules[type] == true
            
            Row(verticalAlignment = Alignment.CenterVertically) {
              Checkbox(
                checked = checked,
                onCheckedChange = { localActiveModules[type] = it }
              )
              Text(type.displayName)
            }
            
            // The shader option sits indented under the lava lamp row and is enabled only while
            // that module is checked locally. Its value is still saved on OK even while it is
            // disabled.
            if (type == SimulationType.LAVA_LAMP_LIQUID) {
              Row(modifier = Modifier.padding(start = 28.dp), verticalAlignment = Alignment.CenterVertically) {
                Checkbox(
                  checked = useShaderLavaLamp.value,
                  onCheckedChange = { useShaderLavaLamp.value = it },
                  enabled = checked
                )
                Text(BroBundle.message("bro.settings.lava.shader"))
              }
            }
          }
        }
        
        Spacer(Modifier.height(24.dp))
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top) {
          // Cancel writes nothing; the local copies are dropped when isVisible changes.
          DefaultButton(onClick = { onDismiss(false) }) { Text(BroBundle.message("bro.settings.cancel")) }
          Spacer(Modifier.width(12.dp))
          OutlinedButton(onClick = {
            var restartNeeded = false
            
            if (engine.currentSimulation == SimulationType.LAVA_LAMP_LIQUID) {
              // This comparison must happen before engine.useShaderLavaLamp is assigned below;
              // otherwise the two values would always match. Example: the engine has false, the
              // local copy is true, and the current simulation is the lava lamp, so restartNeeded
              // becomes true. For any other current simulation it stays false.
              restartNeeded = engine.useShaderLavaLamp != useShaderLavaLamp.value
            }
            
            engine.isShuffleMode = shuffleMode.value
            engine.showPerfOverlay = showPerfOverlay.value
            engine.useShaderLavaLamp = useShaderLavaLamp.value
            
            localActiveModules.forEach { (type, isActive) ->
              engine.toggleModule(type, isActive)
            }
            
            // If the current module was disabled, move on to the next simulation
            if (engine.activeModules[engine.currentSimulation] != true) {
              // This check runs only after every toggleModule call, so it sees the final set of
              // active modules.
              engine.nextSimulation()
            }
            
            onDismiss(restartNeeded)
          }) { Text(BroBundle.message("bro.settings.ok")) }
        }
      }
    }
  }
}
