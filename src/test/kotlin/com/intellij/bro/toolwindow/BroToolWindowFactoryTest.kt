package com.intellij.bro.toolwindow

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import com.intellij.bro.engine.HeuristicExecutionEngine
import com.intellij.bro.engine.SimulationType
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindow
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import org.jetbrains.jewel.bridge.ComposeTab
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class BroToolWindowFactoryTest {
  private val engine = ApplicationManager.getApplication().getService(HeuristicExecutionEngine::class.java)

  @BeforeEach
  fun resetEngine() {
    engine.isPaused = false
    while (engine.playbackSpeedCanBeDecreased) engine.decreaseSpeed()
    repeat(5) { engine.increaseSpeed() }
    SimulationType.entries.forEach { engine.toggleModule(it, true) }
  }

  private fun ComposeUiTest.showToolWindow() {
    val toolWindow = object : ToolWindow {
      override val component: JComponent = JPanel(BorderLayout())
    }
    BroToolWindowFactory().createToolWindowContent(Project("test"), toolWindow)
    val tab = toolWindow.component.getComponent(0) as ComposeTab
    // The panel's frame loop never idles, so the clock only moves when a step asks it to.
    mainClock.autoAdvance = false
    setContent { tab.themedContent() }
    settle()
  }

  private fun ComposeUiTest.settle() = mainClock.advanceTimeBy(1_000)

  private fun ComposeUiTest.click(text: String) {
    onNodeWithText(text).performClick()
    settle()
  }

  @Test
  fun `toolbar pauses, changes speed and applies the settings dialog`() = runComposeUiTest {
    showToolWindow()
    click("Pause")
    onNodeWithText("Resume").assertExists()
    assertTrue(engine.isPaused)

    click("+")
    onNodeWithText("Speed: 1.1x").assertExists()
    click("-")
    click("-")
    onNodeWithText("Speed: 0.9x").assertExists()

    click("\u2699")
    onNodeWithText("Settings").assertExists()
    // Toggleables: the toolbar's Repeat, Shuffle, the performance overlay, then one per simulation.
    onAllNodes(isToggleable())[3].performClick()
    settle()
    click("OK")
    onAllNodesWithText("Settings").assertCountEquals(0)
    assertEquals(false, engine.activeModules[SimulationType.BALL_BOUNCING])
    assertEquals(true, engine.activeModules[SimulationType.SORTING_ALGORITHM_VISUALIZATION])
  }

  @Test
  fun `with every simulation off the empty state enables all`() = runComposeUiTest {
    showToolWindow()
    click("\u2699")
    click("Uncheck all")
    click("OK")
    onNodeWithText("No simulations are enabled.").assertExists()

    click("Enable All")
    onAllNodesWithText("No simulations are enabled.").assertCountEquals(0)
    assertFalse(SimulationType.entries.any { engine.activeModules[it] != true })
  }
}
