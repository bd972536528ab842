/*
 * Builds JavaScript source strings that an external web view can inject into pages. Each script is
 * a self-invoking function that first tests the page hostname. It sets a window flag so a second
 * injection does nothing, and wraps its work in try/catch that only logs through console.debug.
 * One script makes TikTok see a touch device whose screen matches the viewport, and collapses the
 * video comments panel. The other finds a cookie-banner reject control and clicks it. Both keep
 * reacting to DOM changes through a MutationObserver on the whole document.
 */
package com.intellij.bro.webview

/**
 * Both scripts start their observer at DOMContentLoaded while the document is still loading, and
 * right away otherwise. Observer callbacks only set a pending flag and run the real work once in
 * the next animation frame, so a burst of mutations costs a single pass. The TikTok panel patch is
 * also triggered by popstate, resize and a 250 ms interval. Kotlin raw strings still interpolate a
 * dollar sign followed by a name or brace, so JavaScript added here must avoid or escape that
 * form. Each call returns a newly built string.
 */
object EmbeddedWebContentScripts {
  // This is a best-effort compatibility layer for embedded mobile layouts in the external WebView.
  @Suppress("JSUnresolvedReference", "JSVoidFunctionReturnValueUsed")
  fun buildTikTokWindowMetricsShimScript(): String {
    // Window outer size and screen size getters return the visual viewport size, rounded, or
    // innerWidth and innerHeight when visualViewport is absent, and maxTouchPoints returns 1. A
    // property that cannot be redefined is only logged. matchMedia strips whitespace and
    // lowercases the query, so '(pointer: coarse)' matches true, fine-pointer and '(hover:hover)'
    // queries match false, and any other query goes to the saved original. On /video/ paths, the
    // panel is the widest div, section or aside holding 'comments' and 'copy link' that, in a
    // 1000×800 viewport, is at least 220 wide and 280 tall and starts at x ≥ 350.
    return """
      (function () {
        try {
          var host = String(location.hostname || '').toLowerCase();
          if (host.indexOf('tiktok.com') === -1) {
            return;
          }
          if (window.__broTikTokMetricsShimInstalled) {
            return;
          }
          window.__broTikTokMetricsShimInstalled = true;
          var viewportWidth = function () {
            return window.visualViewport ? Math.round(window.visualViewport.width) : window.innerWidth;
          };
          var viewportHeight = function () {
            return window.visualViewport ? Math.round(window.visualViewport.height) : window.innerHeight;
          };
          var installGetter = function (target, property, getter) {
            try {
              Object.defineProperty(target, property, {
                configurable: true,
                enumerable: true,
                get: getter
              });
            } catch (error) {
              console.debug('BRO metrics shim could not override ' + property, error);
            }
          };
          var viewportMatch = function (query) {
            var normalized = String(query || '').replace(/\s+/g, '').toLowerCase();
            if (
              normalized === '(hover:hover)' ||
              normalized === '(pointer:fine)' ||
              normalized === '(any-pointer:fine)'
            ) {
              return false;
            }
            if (
              normalized === '(hover:none)' ||
              normalized === '(pointer:coarse)' ||
              normalized === '(any-pointer:coarse)'
            ) {
              return true;
            }
            return null;
          };
          var hideCommentsPanel = function () {
            try {
              if (String(location.pathname || '').indexOf('/video/') === -1) {
                return false;
              }
              var viewportWidth = window.innerWidth || document.documentElement.clientWidth || 0;
              var viewportHeight = window.innerHeight || document.documentElement.clientHeight || 0;
              var isCandidatePanel = function (element) {
                if (!(element instanceof HTMLElement)) {
                  return false;
                }
                var rect = element.getBoundingClientRect();
                if (rect.width < viewportWidth * 0.22 || rect.height < viewportHeight * 0.35) {
                  return false;
                }
                if (rect.left < viewportWidth * 0.35) {
                  return false;
                }
                var text = (element.innerText || '').toLowerCase();
                return text.indexOf('comments') !== -1 && text.indexOf('copy link') !== -1;
              };
              var candidates = Array.from(document.querySelectorAll('div, section, aside')).filter(isCandidatePanel);
              if (candidates.length === 0) {
                return false;
              }
              var panel = candidates.sort(function (a, b) {
                return b.getBoundingClientRect().width - a.getBoundingClientRect().width;
              })[0];
              if (panel) {
                panel.dataset.broCommentsPanelHidden = 'true';
                panel.style.setProperty('display', 'none', 'important');
                panel.style.setProperty('visibility', 'hidden', 'important');
                panel.style.setProperty('pointer-events', 'none', 'important');
                panel.style.setProperty('width', '0px', 'important');
                panel.style.setProperty('min-width', '0px', 'important');
                panel.style.setProperty('max-width', '0px', 'important');
                panel.style.setProperty('flex', '0 0 0px', 'important');
                document.documentElement.dataset.broCommentsPanelPatched = 'true';
                return true;
              }
            } catch (error) {
              console.debug('BRO comments observer failed', error);
            }
            return false;
          };
          installGetter(window, 'outerWidth', viewportWidth);
          installGetter(window, 'outerHeight', viewportHeight);
          installGetter(screen, 'width', viewportWidth);
          installGetter(screen, 'height', viewportHeight);
          installGetter(screen, 'availWidth', viewportWidth);
          installGetter(screen, 'availHeight', viewportHeight);
          installGetter(Navigator.prototype, 'maxTouchPoints', function () {
            return 1;
          });
          if (!window.__broOriginalMatchMedia) {
            window.__broOriginalMatchMedia = window.matchMedia.bind(window);
            window.matchMedia = function (query) {
              var forced = viewportMatch(query);
              if (forced === null) {
                return window.__broOriginalMatchMedia(query);
              }
              var media = String(query);
              return {
                matches: forced,
                media: media,
                onchange: null,
                addListener: function () {},
                removeListener: function () {},
                addEventListener: function () {},
                removeEventListener: function () {},
                dispatchEvent: function () { return false; }
              };
            };
          }
          if (!window.__broTikTokCommentsObserverInstalled) {
            window.__broTikTokCommentsObserverInstalled = true;
            var schedulePatch = function () {
              if (window.__broTikTokCommentsPatchScheduled) {
                return;
              }
              window.__broTikTokCommentsPatchScheduled = true;
              requestAnimationFrame(function () {
                window.__broTikTokCommentsPatchScheduled = false;
                hideCommentsPanel();
              });
            };
            var observer = new MutationObserver(function () {
              schedulePatch();
            });
            var startObserver = function () {
              if (!document.documentElement) {
                return;
              }
              observer.observe(document.documentElement, {
                childList: true,
                subtree: true,
                attributes: true
              });
              schedulePatch();
            };
            if (document.readyState === 'loading') {
              document.addEventListener('DOMContentLoaded', startObserver, { once: true });
            } else {
              startObserver();
            }
            window.addEventListener('popstate', schedulePatch);
            window.addEventListener('resize', schedulePatch);
            setInterval(schedulePatch, 250);
          }
        } catch (error) {
          console.debug('BRO metrics shim failed', error);
        }
      })();
    """.trimIndent()
  }

  /**
   * A candidate is a button, a role=button element, a link with href, or a button or submit input
   * that is not disabled and not already marked as clicked. Its aria-label, innerText or
   * textContent is whitespace-collapsed, trimmed and lowercased, and must then be 1 to 80
   * characters long and contain one of the reject phrases. For example, 'Reject  All cookies'
   * becomes 'reject all cookies' and matches, while text over 80 characters never matches. Nodes
   * are checked in document order, and the first candidate is the one clicked.
   */
  @Suppress("JSUnresolvedReference", "JSVoidFunctionReturnValueUsed")
  fun buildCookieConsentDismissScript(): String {
    // The node is marked before click(), so later scans skip it even if the click throws. A
    // throwing click is logged and the scan moves to the next node. A click that returns calls
    // teardown, which disconnects the observer and clears the timer, so no further scans are
    // scheduled. The observer watches childList across the subtree, not attributes. Scans are
    // coalesced into one requestAnimationFrame callback, or a 16 ms setTimeout where that API is
    // missing. The timer set to 20000 ms calls teardown even when nothing was clicked.
    return """
      (function () {
        try {
          var host = String(location.hostname || '').toLowerCase();
          var isTargetHost = (
            host.indexOf('tiktok.com') !== -1 ||
            host.indexOf('instagram.com') !== -1 ||
            host.indexOf('youtube.com') !== -1 ||
            host.indexOf('consent.youtube.com') !== -1 ||
            host.indexOf('consent.google.com') !== -1
          );
          if (!isTargetHost) {
            return;
          }
          if (window.__broCookieConsentDismissInstalled) {
            return;
          }
          window.__broCookieConsentDismissInstalled = true;

          var rejectPhrases = [
            'reject all',
            'reject non-essential',
            'refuse all',
            'refuse non-essential',
            'decline all',
            'decline optional',
            'decline optional cookies',
            'only required cookies',
            'only essential cookies',
            'use necessary cookies only'
          ];

          var matchesRejectPhrase = function (raw) {
            if (!raw) {
              return false;
            }
            var text = String(raw).replace(/\s+/g, ' ').trim().toLowerCase();
            if (text.length === 0 || text.length > 80) {
              return false;
            }
            for (var i = 0; i < rejectPhrases.length; i++) {
              if (text.indexOf(rejectPhrases[i]) !== -1) {
                return true;
              }
            }
            return false;
          };

          var isRejectCandidate = function (element) {
            if (!(element instanceof HTMLElement)) {
              return false;
            }
            if (element.dataset && element.dataset.broCookieRejectClicked === 'true') {
              return false;
            }
            if (element.disabled === true) {
              return false;
            }
            if (
              matchesRejectPhrase(element.getAttribute('aria-label')) ||
              matchesRejectPhrase(element.innerText) ||
              matchesRejectPhrase(element.textContent)
            ) {
              return true;
            }
            return false;
          };

          var observer = null;
          var scheduled = false;
          var safetyTimerId = 0;
          var teardown = function () {
            try {
              if (observer) {
                observer.disconnect();
                observer = null;
              }
            } catch (disconnectError) {
              console.debug('BRO cookie dismiss observer disconnect failed', disconnectError);
            }
            if (safetyTimerId) {
              clearTimeout(safetyTimerId);
              safetyTimerId = 0;
            }
          };

          var tryDismiss = function () {
            try {
              var nodes = document.querySelectorAll('button, [role="button"], a[href], input[type="button"], input[type="submit"]');
              for (var i = 0; i < nodes.length; i++) {
                var node = nodes[i];
                if (isRejectCandidate(node)) {
                  try {
                    node.dataset.broCookieRejectClicked = 'true';
                    node.click();
                    teardown();
                    return true;
                  } catch (clickError) {
                    console.debug('BRO cookie dismiss click failed', clickError);
                  }
                }
              }
            } catch (scanError) {
              console.debug('BRO cookie dismiss scan failed', scanError);
            }
            return false;
          };

          var schedule = function () {
            if (scheduled) {
              return;
            }
            scheduled = true;
            var run = function () {
              scheduled = false;
              tryDismiss();
            };
            if (typeof requestAnimationFrame === 'function') {
              requestAnimationFrame(run);
            } else {
              setTimeout(run, 16);
            }
          };

          var start = function () {
            if (!document.documentElement) {
              return;
            }
            observer = new MutationObserver(function () {
              schedule();
            });
            observer.observe(document.documentElement, {
              childList: true,
              subtree: true
            });
            schedule();
          };

          if (document.readyState === 'loading') {
            document.addEventListener('DOMContentLoaded', start, { once: true });
          } else {
            start();
          }

          safetyTimerId = setTimeout(teardown, 20000);
        } catch (error) {
          console.debug('BRO cookie consent dismiss script failed', error);
        }
      })();
    """.trimIndent()
  }
}
