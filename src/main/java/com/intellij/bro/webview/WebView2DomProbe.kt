/*
 * Holds a snapshot of a WebView2 page's DOM, layout and video state, and judges from it whether
 * the page shows real content. looksUseful gives the verdict, looksBlank is its exact negation,
 * and toLogString flattens every field into one comma-separated line for diagnostics.
 */
package com.intellij.bro.webview

/**
 * String fields are nullable and print as empty text in the log line, while videoPaused is the
 * only nullable Boolean.
 */
data class WebView2DomProbe(
  val href: String?,
  val readyState: String?,
  val title: String?,
  val visibilityState: String?,
  val windowInnerWidth: Int,
  val windowInnerHeight: Int,
  val visualViewportWidth: Int,
  val visualViewportHeight: Int,
  val devicePixelRatio: Double,
  val bodyPresent: Boolean,
  val bodyInnerTextLength: Int,
  val bodyChildElementCount: Int,
  val outerHtmlLength: Int,
  val bodyBackgroundColor: String?,
  val bodyDisplay: String?,
  val bodyVisibility: String?,
  val bodyOpacity: String?,
  val documentDisplay: String?,
  val documentVisibility: String?,
  val documentOpacity: String?,
  val appRootRect: String?,
  val mainRect: String?,
  val hasTikTokAppRoot: Boolean,
  val hasTikTokMain: Boolean,
  val hasTikTokFeedVideo: Boolean,
  val hasTikTokVideoElement: Boolean,
  val videoReadyState: Int,
  val videoPaused: Boolean?,
  val videoCurrentSrc: String?,
  val centerElementTag: String?,
  val probeError: String?,
) {
  fun looksBlank(): Boolean = !looksUseful()

  /**
   * The page counts as useful only with no probe error, a body, nonzero outerHtmlLength and at
   * least one content sign. For example, bodyPresent true, outerHtmlLength 120, zero text, zero
   * children and all four marker flags false gives false. A whitespace-only probeError counts as
   * no error.
   */
  fun looksUseful(): Boolean =
    probeError.isNullOrBlank() &&
      bodyPresent &&
      outerHtmlLength > 0 &&
      (
        bodyInnerTextLength > 0 ||
          bodyChildElementCount > 0 ||
          hasTikTokAppRoot ||
          hasTikTokMain ||
          hasTikTokFeedVideo ||
          hasTikTokVideoElement
        )

  fun toLogString(): String = buildString {
    append("href=").append(href.orEmpty())
    append(", readyState=").append(readyState.orEmpty())
    append(", title=").append(title.orEmpty())
    append(", visibility=").append(visibilityState.orEmpty())
    // Sizes print as width and height joined by x, such as 800x600.
    append(", windowInner=").append(windowInnerWidth).append('x').append(windowInnerHeight)
    append(", visualViewport=").append(visualViewportWidth).append('x').append(visualViewportHeight)
    append(", dpr=").append(devicePixelRatio)
    append(", bodyPresent=").append(bodyPresent)
    append(", bodyInnerTextLength=").append(bodyInnerTextLength)
    append(", bodyChildElementCount=").append(bodyChildElementCount)
    append(", outerHtmlLength=").append(outerHtmlLength)
    append(", bodyBackgroundColor=").append(bodyBackgroundColor.orEmpty())
    append(", bodyDisplay=").append(bodyDisplay.orEmpty())
    append(", bodyVisibility=").append(bodyVisibility.orEmpty())
    append(", bodyOpacity=").append(bodyOpacity.orEmpty())
    append(", documentDisplay=").append(documentDisplay.orEmpty())
    append(", documentVisibility=").append(documentVisibility.orEmpty())
    append(", documentOpacity=").append(documentOpacity.orEmpty())
    append(", appRootRect=").append(appRootRect.orEmpty())
    append(", mainRect=").append(mainRect.orEmpty())
    append(", hasTikTokAppRoot=").append(hasTikTokAppRoot)
    append(", hasTikTokMain=").append(hasTikTokMain)
    append(", hasTikTokFeedVideo=").append(hasTikTokFeedVideo)
    append(", hasTikTokVideoElement=").append(hasTikTokVideoElement)
    append(", videoReadyState=").append(videoReadyState)
    // No orEmpty here, so an unknown paused state prints as null.
    append(", videoPaused=").append(videoPaused)
    append(", videoCurrentSrc=").append(videoCurrentSrc.orEmpty())
    append(", centerElementTag=").append(centerElementTag.orEmpty())
    // Mirrors the looksUseful check, so a clean probe's line ends at centerElementTag.
    if (!probeError.isNullOrBlank()) {
      append(", probeError=").append(probeError)
    }
  }
}
