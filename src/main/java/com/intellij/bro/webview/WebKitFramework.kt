/*
 * Lazily decides, once per JVM, whether JNA can load the macOS WebKit framework, caching the
 * answer in loaded.
 */
package com.intellij.bro.webview

import com.sun.jna.NativeLibrary

/** Loads the WebKit framework (including WKWebView) at runtime via macOS dlopen. */
internal object WebKitFramework {
    val loaded: Boolean by lazy {
        val candidates = listOf(
            "/System/Library/Frameworks/WebKit.framework/WebKit",
            "WebKit",
        )
        // firstNotNullOfOrNull stops at the first non-null result, so a JNA failure's false ends
        // the search just as success's true does; only UnsatisfiedLinkError moves on, and the run
        // block runs when every path hit it.
        candidates.firstNotNullOfOrNull { candidate ->
            try {
                NativeLibrary.getInstance(candidate)
                LOG.debug("WebKit framework loaded successfully via '$candidate'.")
                true
            } catch (e: UnsatisfiedLinkError) {
                LOG.debug("WebKit framework load attempt failed for '$candidate': ${e.message}")
                null
            } catch (e: NoClassDefFoundError) {
                LOG.warn("JNA native support library unavailable \u2014 cannot load WebKit framework: ${e.message}")
                false
            } catch (e: ExceptionInInitializerError) {
                LOG.warn("JNA initialization failed \u2014 cannot load WebKit framework: ${e.message}")
                false
            }
        } ?: run {
            LOG.warn("Failed to load WebKit framework via any known path. WKWebView will be unavailable.")
            false
        }
    }
}
