package com.intellij.bro.toolwindow

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
import kotlin.math.abs
import org.jetbrains.jewel.bridge.ComposeTab
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

@OptIn(ExperimentalTestApi::class)
class BroToolWindowFactoryTest {
  private val engine = ApplicationManager.getApplication().getService(HeuristicExecutionEngine::class.java)

  @BeforeEach
  fun resetEngine() {
    engine.isPaused = false
    engine.isShuffleMode = false
    engine.showPerfOverlay = false
    while (engine.playbackSpeedCanBeDecreased) engine.decreaseSpeed()
    repeat(5) { engine.increaseSpeed() }
    SimulationType.entries.forEach { engine.toggleModule(it, true) }
    engine.currentSimulation = SimulationType.BALL_BOUNCING
  }

  private fun ComposeUiTest.showToolWindow() {
    val toolWindow = object : ToolWindow {
      override val component: JComponent = JPanel(BorderLayout())
    }
    BroToolWindowFactory().createToolWindowContent(Project(), toolWindow)
    val tab = toolWindow.component.getComponent(0) as ComposeTab
    // The panel's frame loop never idles, so the clock only moves when a step asks it to.
    mainClock.autoAdvance = false
    setContent { tab.themedContent() }
    settle()
  }

  private fun ComposeUiTest.settle(millis: Long = 1_000) = mainClock.advanceTimeBy(millis)

  private fun ComposeUiTest.click(text: String) {
    onNodeWithText(text).performClick()
    settle()
  }

  /** Clicks the checkbox of the row that reads [text]: the one level with the text. */
  private fun ComposeUiTest.toggle(text: String, millis: Long = 1_000) {
    val rowCenter = onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode().boundsInRoot.center.y
    val toggles = onAllNodes(isToggleable())
    toggles[toggles.fetchSemanticsNodes().indexOfFirst { abs(it.boundsInRoot.center.y - rowCenter) < 2f }].performClick()
    settle(millis)
  }

  /** The pixels of a [width]×[height] part of the panel from ([x], [y]); a negative [y] counts from the bottom. */
  private fun ComposeUiTest.pixels(x: Int, y: Int, width: Int, height: Int): IntArray {
    val image = onRoot().captureToImage()
    return IntArray(width * height).also { image.readPixels(it, x, if (y < 0) image.height + y else y, width, height) }
  }

  @Test
  fun `toolbar pauses, changes speed and applies the settings dialog`() = runComposeUiTest {
    showToolWindow()
    click("Pause")
    onNodeWithText("Resume").assertExists()
    assertEquals(true, engine.isPaused)

    // The label formats with the default locale.
    click("+")
    onNodeWithText("Speed: %.1fx".format(1.1f)).assertExists()
    click("-")
    click("-")
    onNodeWithText("Speed: %.1fx".format(0.9f)).assertExists()

    click("\u2699")
    onNodeWithText("Settings").assertExists()
    toggle("Bouncing Ball")
    click("OK")
    onAllNodesWithText("Settings").assertCountEquals(0)
    assertEquals(false, engine.activeModules[SimulationType.BALL_BOUNCING])
    assertEquals(true, engine.activeModules[SimulationType.SORTING_ALGORITHM_VISUALIZATION])
    // The unchecked simulation was playing, so the panel moved on.
    assertNotEquals(SimulationType.BALL_BOUNCING, engine.currentSimulation)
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

  @Test
  fun `Next moves on, and with one simulation enabled and playing it becomes Restart`() = runComposeUiTest {
    showToolWindow()
    click("Next")
    assertEquals(SimulationType.SORTING_ALGORITHM_VISUALIZATION, engine.currentSimulation)

    SimulationType.entries.forEach { engine.toggleModule(it, it == SimulationType.BALL_BOUNCING) }
    settle()
    // The one enabled simulation isn't playing yet: the button moves to it.
    click("Next")
    assertEquals(SimulationType.BALL_BOUNCING, engine.currentSimulation)

    click("Pause")
    // The game, below the toolbar: a restarted one draws a new random course.
    val game = { pixels(0, 100, 800, 500) }
    val frozen = game()
    click("Restart")
    assertEquals(SimulationType.BALL_BOUNCING, engine.currentSimulation)
    assertFalse(frozen.contentEquals(game()))
  }

  @Test
  fun `with Repeat on a finished cycle plays again, with it off the panel moves on`() = runComposeUiTest {
    SimulationType.entries.forEach { engine.toggleModule(it, it == SimulationType.BALL_BOUNCING || it == SimulationType.DONUT) }
    engine.currentSimulation = SimulationType.DONUT
    while (engine.playbackSpeedCanBeIncreased) engine.increaseSpeed()
    showToolWindow()
    toggle("Repeat")
    settle(5_000)
    assertEquals(SimulationType.DONUT, engine.currentSimulation)

    toggle("Repeat", millis = 100)
    // The Donut's 30 s cycle takes at most 1.5 s at 20x. The first change is checked, before Ball Bouncing, which can
    // be won quickly at 20x, ends a round of its own.
    repeat(20) { if (engine.currentSimulation == SimulationType.DONUT) settle(100) }
    assertEquals(SimulationType.BALL_BOUNCING, engine.currentSimulation)
  }

  @Test
  fun `the performance overlay shows when turned on in the dialog and goes when turned off`() = runComposeUiTest {
    engine.isPaused = true
    showToolWindow()
    // The bottom-left corner, where the overlay draws its lines.
    val overlayCorner = { pixels(0, -100, 240, 100) }
    val withoutOverlay = overlayCorner()
    val setOverlay = {
      click("\u2699")
      toggle("Show performance overlay")
      click("OK")
    }
    setOverlay()
    assertEquals(true, engine.showPerfOverlay)
    assertFalse(withoutOverlay.contentEquals(overlayCorner()))
    setOverlay()
    assertArrayEquals(withoutOverlay, overlayCorner())
  }
}
