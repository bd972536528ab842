package com.intellij.bro.webview

import com.sun.jna.Callback
import com.sun.jna.CallbackReference
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Point
import java.io.InputStreamReader
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class WindowsExternalWebViewSession private constructor() : ExternalWebViewSession, ExternalWebViewReadinessProbe, ExternalWebViewCurrentUrlProvider, ExternalWebViewLiveUrlProvider {

    @Volatile private var controllerPtr: Pointer? = null
    @Volatile private var containerWindowHandle: Long? = null

    private val documentStartScriptIds = mutableListOf<String>()

    @Volatile private var desiredVisible: Boolean = false
    @Volatile private var controllerGeneration = 0

    private fun hideContainerOnSta() {
        // Does nothing before a container window exists.
        containerWindowHandle?.let { windowHandle ->
            WebView2WindowHostLib.INSTANCE.ShowWindow(Pointer(windowHandle), WinUser.SW_HIDE)
        }
    }

    private fun queryParentWindowOrigin(parentHwnd: Long): Point? {
        val rect = WinDef.RECT()
        val ok = User32.INSTANCE.GetWindowRect(WinDef.HWND(Pointer(parentHwnd)), rect)
        // Returns the parent's top-left corner in screen coordinates, or null if the query fails.
        return if (ok) Point(rect.left, rect.top) else null
    }

    private fun queryContainerClientRect(containerHwnd: Long): WinDef.RECT? {
        val rect = WinDef.RECT()
        val ok = WebView2WindowHostLib.INSTANCE.GetClientRect(Pointer(containerHwnd), rect)
        return if (ok) rect else null
    }

    private fun applyNativeVisibilityOnSta() {
        // Showing sets the controller visible before the container window is shown. Hiding only
        // hides the container and leaves the controller's IsVisible as it was.
        if (desiredVisible) {
            controllerPtr?.let { controller ->
                // vtable slot 4: ICoreWebView2Controller.put_IsVisible
                val hr = invokeComMethod(controller, 4, 1)
                checkHResult("ICoreWebView2Controller.put_IsVisible(TRUE)", hr)
            }
            showContainerOnSta()
        } else {
            hideContainerOnSta()
        }
        // A logging failure is caught so it cannot fail the visibility change already applied.
        try {
            logControllerStateOnSta("after-applyNativeVisibility")
        } catch (e: Throwable) {
            perfWarn("Failed to log WebView2 controller state after applying native visibility.", e)
        }
    }

    private fun checkWin32(methodName: String, success: Boolean) {
        if (!success) {
            error("$methodName failed.")
        }
    }

    private class ComCallbackHandle(
        interfaceId: ComGuid,
        invokeCallback: Callback,
    ) {
        private val supportedIids = listOf(IID_IUNKNOWN, interfaceId)
        /**
         * Starts at 1 for the reference held by whoever creates the handle.
         */
        private val refCount = AtomicInteger(1)

        private val queryInterface = object : StdCallQueryInterface {
            override fun invoke(thisPtr: Pointer?, riid: Pointer?, ppvObject: Pointer?): Int {
                // E_POINTER
                if (ppvObject == null) return 0x80004003.toInt()
                // Clear the out-pointer before any early return, so a caller that ignores the
                // HRESULT never reads a stale interface pointer.
                ppvObject.setPointer(0, Pointer.NULL)
                // E_NOINTERFACE
                if (thisPtr == null || riid == null) return 0x80004002.toInt()
                // Both IUnknown and the callback interface are answered with the same object
                // pointer.
                if (supportedIids.none { matchesGuid(riid, it) }) return 0x80004002.toInt()
                ppvObject.setPointer(0, thisPtr)
                // A successful QueryInterface must add a reference, which the caller later
                // releases.
                addRef.invoke(thisPtr)
                // S_OK
                return 0
            }
        }

        private val addRef = object : StdCallRefCount {
            override fun invoke(thisPtr: Pointer?): Int = refCount.incrementAndGet()
        }

        private val release = object : StdCallRefCount {
            // Release is clamped at zero, so extra Release calls never drive the count negative.
            // It only adjusts the counter and frees nothing.
            override fun invoke(thisPtr: Pointer?): Int = refCount.updateAndGet { current ->
                if (current > 0) current - 1 else 0
            }
        }

        // IUnknown slots (QueryInterface, AddRef, Release) followed by the interface's Invoke.
        private val vtable = Memory((Native.POINTER_SIZE * 4).toLong()).apply {
            setPointer(0, CallbackReference.getFunctionPointer(queryInterface))
            setPointer(Native.POINTER_SIZE.toLong(), CallbackReference.getFunctionPointer(addRef))
            setPointer((Native.POINTER_SIZE * 2).toLong(), CallbackReference.getFunctionPointer(release))
            setPointer((Native.POINTER_SIZE * 3).toLong(), CallbackReference.getFunctionPointer(invokeCallback))
        }

        /**
         * This one-slot block is the COM object itself, and its first word points at the vtable.
         * The callback objects and memory are held in fields, so this handle must stay referenced
         * while native code can still call through the pointer.
         */
        val pointer: Pointer = Memory(Native.POINTER_SIZE.toLong()).apply {
            setPointer(0, vtable)
        }
    }

    companion object {
        private fun isWebView2RuntimeInstalled(): Boolean = try {
            val regPaths = listOf(
                "SOFTWARE\\WOW6432Node\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}",
                "SOFTWARE\\Microsoft\\EdgeUpdate\\Clients\\{F3017226-FE2A-4295-8BDF-00C3A9A7E4C5}"
            )
            // Both the WOW6432Node and the native registry views are tried, and the first hit
            // wins.
            regPaths.any { regPath ->
                try {
                    val process = ProcessBuilder(
                        "reg", "query",
                        "HKLM\\$regPath",
                        "/v", "pv"
                    ).redirectErrorStream(true).start()
                    // A five-second cap keeps a stuck reg process from hanging the preflight. On
                    // timeout the process is killed and that path counts as not found.
                    val finished = process.waitFor(5, TimeUnit.SECONDS)
                    if (!finished) {
                        process.destroyForcibly()
                        false
                    } else {
                        val output = InputStreamReader(process.inputStream, Charsets.UTF_8).buffered().readText()
                        // A hit needs both exit code 0 and the value name in the output.
                        process.exitValue() == 0 && output.contains("pv")
                    }
                } catch (_: Exception) {
                    false
                }
            }
        } catch (e: Exception) {
            LOG.debug("WebView2 runtime registry check failed: ${e.message}")
            // Assume runtime is present.
            true
        }

        fun preflightCheck(): ExternalWebViewUnavailableReason? {
            val arch = System.getProperty("os.arch", "").lowercase()
            // Unrecognized architectures such as "x86" fall back to the x64 loader.
            val archDir = when {
                arch.contains("amd64") || arch.contains("x86_64") -> "x64"
                arch.contains("aarch64") || arch.contains("arm64") -> "arm64"
                else -> "x64"
            }
            val resourcePath = "native-webview/windows/sdk/$archDir/WebView2Loader.dll"
            val resourceUrl = WindowsExternalWebViewSession::class.java.classLoader.getResource(resourcePath)
            if (resourceUrl == null) {
                LOG.warn("WebView2Loader.dll not found at resource path: $resourcePath. Run './gradlew updateWindowsWebView2Sdk' to download the SDK.")
                return ExternalWebViewUnavailableReason.BACKEND_NOT_BUNDLED
            }
            LOG.info("Bundled WebView2 SDK version: ${WebView2VTable.readBundledSdkVersion() ?: "unknown"}.")
            if (!isWebView2RuntimeInstalled()) {
                LOG.warn("WebView2 Evergreen runtime not detected. Install it from https://developer.microsoft.com/en-us/microsoft-edge/webview2/")
                return ExternalWebViewUnavailableReason.BACKEND_RUNTIME_UNAVAILABLE
            }
            // Null means the backend can be used.
            return null
        }

        fun create(): WindowsExternalWebViewSession = WindowsExternalWebViewSession()
    }

    private class NavigationTrace(
        val controllerGeneration: Int,
        var navigationId: Long? = null,
        var startUrl: String? = null,
        var completedUrl: String? = null,
        var startedAtMillis: Long = System.currentTimeMillis(),
        var contentLoadingSeen: Boolean = false,
        var contentLoadingAtMillis: Long? = null,
        var contentLoadingIsErrorPage: Boolean? = null,
        var domContentLoadedSeen: Boolean = false,
        var domContentLoadedAtMillis: Long? = null,
        var navigationCompletedAtMillis: Long? = null,
        var navigationCompletedSuccess: Boolean? = null,
        var webErrorStatus: Int? = null,
        var processFailedKind: Int? = null,
        var processFailedReason: Int? = null,
        var lastProbePhase: String? = null,
        var lastProbeSummary: String? = null,
    )
}
