/*
 * Supplies the fixed user agent and the JavaScript sources used when embedding TikTok in WebView2.
 * The window-metrics shim comes unchanged from EmbeddedWebContentScripts. The DOM probe is built
 * here as a self-invoking function whose value is a plain object of strings, numbers, booleans and
 * nulls, so the whole result can be serialized to JSON. Nothing here holds state, and each call
 * returns a newly built string.
 */
package com.intellij.bro.webview

internal object WindowsEmbeddedWebContentProfile {
  /**
   * This is a desktop Chrome user agent for 64-bit Windows 10. As a const, it is inlined into
   * every use site at compile time.
   */
  const val TIKTOK_USER_AGENT =
    "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/135.0.0.0 Safari/537.36"

  /**
   * Pure delegation, so any change to the shim's content belongs in EmbeddedWebContentScripts.
   */
  fun buildTikTokWindowMetricsShimScript(): String {
    return EmbeddedWebContentScripts.buildTikTokWindowMetricsShimScript()
  }

  /**
   * Builds a diagnostic snapshot of the page. It covers location and load state, window and visual
   * viewport sizes (the latter rounded to whole pixels), and the computed display, visibility and
   * opacity of body and root. It also reports TikTok landmarks (#app, main, the feed-video marker)
   * and the state of the first video element. Every field is guarded, so an absent node gives a
   * neutral value: 0 for numbers, an empty string for text, -1 for videoReadyState and null for
   * videoPaused. probeError stays null on success.
   */
  fun buildDomProbeScript(): String {
    // If anything throws, the catch branch returns the same keys plus a probeError message. It
    // recomputes the simple fields but pins bodyInnerTextLength to 0, the rects to empty strings
    // and the video fields to -1, null or empty, so consumers parse a single shape. Rects read as
    // width x height, for example 1280x720. centerElementTag probes the viewport centre clamped to
    // at least 1: an 800x600 window probes (400, 300), and a 1x1 window floors 0.5 to 0, which is
    // then clamped to 1. A miss yields an empty tag. trimIndent removes only the Kotlin source
    // indentation.
    return """
      (function () {
        try {
          var body = document.body;
          var documentElement = document.documentElement;
          var computedStyle = body ? getComputedStyle(body) : null;
          var documentElementStyle = documentElement ? getComputedStyle(documentElement) : null;
          var appRoot = document.querySelector('#app');
          var main = document.querySelector('main');
          var video = document.querySelector('video');
          var visualViewport = window.visualViewport;
          return {
            href: String(location.href || ''),
            readyState: String(document.readyState || ''),
            title: String(document.title || ''),
            visibilityState: String(document.visibilityState || ''),
            windowInnerWidth: typeof window.innerWidth === 'number' ? window.innerWidth : 0,
            windowInnerHeight: typeof window.innerHeight === 'number' ? window.innerHeight : 0,
            visualViewportWidth: visualViewport ? Math.round(visualViewport.width) : 0,
            visualViewportHeight: visualViewport ? Math.round(visualViewport.height) : 0,
            devicePixelRatio: typeof window.devicePixelRatio === 'number' ? window.devicePixelRatio : 0,
            bodyPresent: !!body,
            bodyInnerTextLength: body && typeof body.innerText === 'string' ? body.innerText.length : 0,
            bodyChildElementCount: body ? body.childElementCount : 0,
            outerHtmlLength: documentElement && typeof documentElement.outerHTML === 'string' ? documentElement.outerHTML.length : 0,
            bodyBackgroundColor: computedStyle ? String(computedStyle.backgroundColor || '') : '',
            bodyDisplay: computedStyle ? String(computedStyle.display || '') : '',
            bodyVisibility: computedStyle ? String(computedStyle.visibility || '') : '',
            bodyOpacity: computedStyle ? String(computedStyle.opacity || '') : '',
            documentDisplay: documentElementStyle ? String(documentElementStyle.display || '') : '',
            documentVisibility: documentElementStyle ? String(documentElementStyle.visibility || '') : '',
            documentOpacity: documentElementStyle ? String(documentElementStyle.opacity || '') : '',
            appRootRect: appRoot && appRoot.getBoundingClientRect ? String(appRoot.getBoundingClientRect().width + 'x' + appRoot.getBoundingClientRect().height) : '',
            mainRect: main && main.getBoundingClientRect ? String(main.getBoundingClientRect().width + 'x' + main.getBoundingClientRect().height) : '',
            hasTikTokAppRoot: !!appRoot,
            hasTikTokMain: !!main,
            hasTikTokFeedVideo: !!document.querySelector('[data-e2e="feed-video"]'),
            hasTikTokVideoElement: !!video,
            videoReadyState: video && typeof video.readyState === 'number' ? video.readyState : -1,
            videoPaused: video && typeof video.paused === 'boolean' ? video.paused : null,
            videoCurrentSrc: video ? String(video.currentSrc || '') : '',
            centerElementTag: document.elementFromPoint ? String((document.elementFromPoint(Math.max(1, Math.floor(window.innerWidth / 2)), Math.max(1, Math.floor(window.innerHeight / 2))) || {}).tagName || '') : '',
            probeError: null
          };
        } catch (error) {
          return {
            href: String(location.href || ''),
            readyState: String(document.readyState || ''),
            title: String(document.title || ''),
            visibilityState: String(document.visibilityState || ''),
            windowInnerWidth: typeof window.innerWidth === 'number' ? window.innerWidth : 0,
            windowInnerHeight: typeof window.innerHeight === 'number' ? window.innerHeight : 0,
            visualViewportWidth: window.visualViewport ? Math.round(window.visualViewport.width) : 0,
            visualViewportHeight: window.visualViewport ? Math.round(window.visualViewport.height) : 0,
            devicePixelRatio: typeof window.devicePixelRatio === 'number' ? window.devicePixelRatio : 0,
            bodyPresent: !!document.body,
            bodyInnerTextLength: 0,
            bodyChildElementCount: document.body ? document.body.childElementCount : 0,
            outerHtmlLength: document.documentElement && typeof document.documentElement.outerHTML === 'string' ? document.documentElement.outerHTML.length : 0,
            bodyBackgroundColor: document.body ? String(getComputedStyle(document.body).backgroundColor || '') : '',
            bodyDisplay: document.body ? String(getComputedStyle(document.body).display || '') : '',
            bodyVisibility: document.body ? String(getComputedStyle(document.body).visibility || '') : '',
            bodyOpacity: document.body ? String(getComputedStyle(document.body).opacity || '') : '',
            documentDisplay: document.documentElement ? String(getComputedStyle(document.documentElement).display || '') : '',
            documentVisibility: document.documentElement ? String(getComputedStyle(document.documentElement).visibility || '') : '',
            documentOpacity: document.documentElement ? String(getComputedStyle(document.documentElement).opacity || '') : '',
            appRootRect: '',
            mainRect: '',
            hasTikTokAppRoot: !!document.querySelector('#app'),
            hasTikTokMain: !!document.querySelector('main'),
            hasTikTokFeedVideo: !!document.querySelector('[data-e2e="feed-video"]'),
            hasTikTokVideoElement: !!document.querySelector('video'),
            videoReadyState: -1,
            videoPaused: null,
            videoCurrentSrc: '',
            centerElementTag: document.elementFromPoint ? String((document.elementFromPoint(Math.max(1, Math.floor(window.innerWidth / 2)), Math.max(1, Math.floor(window.innerHeight / 2))) || {}).tagName || '') : '',
            probeError: String(error && error.message ? error.message : error)
          };
        }
      })();
    """.trimIndent()
  }
}
