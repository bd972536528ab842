package com.intellij.bro.webview

import com.intellij.bro.broPerfWarn
import com.intellij.bro.isBroPerfStatsEnabled
import com.intellij.openapi.diagnostic.Logger
import com.sun.jna.Pointer

private val LOG = Logger.getInstance(WindowsExternalWebViewSession::class.java)
private const val OPERATION_TIMEOUT_MS = 10_000L
private const val SHOW_OPERATION_RETRY_TIMEOUT_MS = 5_000L
private const val SHOW_OPERATION_NAME = "show WebView2"

/**
 * Inline with a lambda so the message string is only built when perf stats are enabled.
 */
private inline fun perfInfo(message: () -> String) {
  if (isBroPerfStatsEnabled()) LOG.info(message())
}

private inline fun perfWarn(message: () -> String) {
  if (isBroPerfStatsEnabled()) LOG.warn(message())
}

/**
 * Unlike the lambda overloads, this one does not check isBroPerfStatsEnabled before delegating to
 * broPerfWarn.
 */
private fun perfWarn(message: String, throwable: Throwable) {
  LOG.broPerfWarn(message, throwable)
}
private const val DELAYED_PROBE_DELAY_MS = 400L
private const val COM_GUID_SIZE = 16
private const val S_OK = 0
private const val E_NOINTERFACE = -2147467262
private const val E_POINTER = -2147467261
private const val WS_CHILD = 0x40000000
private const val WS_CLIPCHILDREN = 0x02000000
private const val WS_CLIPSIBLINGS = 0x04000000
private const val SW_HIDE = 0
private const val SW_SHOWNOACTIVATE = 4
private const val CONTAINER_WINDOW_CLASS = "Static"

private val IID_IUNKNOWN = parseComGuid("00000000-0000-0000-C000-000000000046")
private val IID_ENVIRONMENT_COMPLETED_HANDLER = parseComGuid("4e8a3389-c9d8-4bd2-b6b5-124fee6cc14d")
private val IID_CONTROLLER_COMPLETED_HANDLER = parseComGuid("6c4819f3-c9b7-4260-8127-c9f5bde7f68c")
private val IID_WEBVIEW2_2 = parseComGuid("9e8f0cf8-e670-4b5e-b2bc-73e061e3184c")
private val IID_NAVIGATION_STARTING_HANDLER = parseComGuid("9adbe429-f36d-432b-9ddc-f8881fbd76e3")
private val IID_CONTENT_LOADING_HANDLER = parseComGuid("364471e7-f2be-4910-bdba-d72077d51c4b")
private val IID_NAVIGATION_COMPLETED_HANDLER = parseComGuid("d33a35bf-1c49-4f98-93ab-006e0533fe1c")
private val IID_DOM_CONTENT_LOADED_HANDLER = parseComGuid("4bac7e9c-199e-49ed-87ed-249303acf019")
private val IID_PROCESS_FAILED_HANDLER = parseComGuid("79e0aea4-990b-42d9-aa1d-0fcc2e5bc7f1")
private val IID_ADD_SCRIPT_COMPLETED_HANDLER = parseComGuid("b99369f3-9b11-47b5-bc6f-8e7895fcea17")
private val IID_EXECUTE_SCRIPT_COMPLETED_HANDLER = parseComGuid("49511172-cc67-4bca-9923-137112f4c4cc")
private val IID_PROCESS_FAILED_ARGS2 = parseComGuid("4dab9422-46fa-4c3e-a5d2-41d2071d3680")
private val IID_SETTINGS2 = parseComGuid("ee9a0f68-f46c-4e32-ac23-ef8cac224d2a")

// Converts a textual GUID into the little-endian in-memory layout used by COM.
private fun parseComGuid(guid: String): ComGuid {
  val parts = guid.split("-")
  // The IID constants above go through this, so a malformed constant fails when this file's
  // top-level values are initialized.
  require(parts.size == 5) { "Invalid GUID: $guid" }
  // Parsed as Long because eight hex digits can exceed Int.MAX_VALUE, for example 9e8f0cf8.
  val data1 = parts[0].toLong(16)
  val data2 = parts[1].toInt(16)
  val data3 = parts[2].toInt(16)
  val data4 = parts[3]
  val data5 = parts[4]
  require(data4.length == 4 && data5.length == 12) { "Invalid GUID: $guid" }

  val bytes = ByteArray(16)
  // The first three groups are stored byte-reversed. For example, 4e8a3389 becomes 89 33 8a 4e.
  bytes[0] = (data1 and 0xff).toByte()
  bytes[1] = ((data1 shr 8) and 0xff).toByte()
  bytes[2] = ((data1 shr 16) and 0xff).toByte()
  bytes[3] = ((data1 shr 24) and 0xff).toByte()
  bytes[4] = (data2 and 0xff).toByte()
  bytes[5] = ((data2 shr 8) and 0xff).toByte()
  bytes[6] = (data3 and 0xff).toByte()
  bytes[7] = ((data3 shr 8) and 0xff).toByte()
  // The last eight bytes keep their textual order and are not swapped.
  bytes[8] = data4.substring(0, 2).toInt(16).toByte()
  bytes[9] = data4.substring(2, 4).toInt(16).toByte()
  for (i in 0 until 6) {
    val start = i * 2
    bytes[10 + i] = data5.substring(start, start + 2).toInt(16).toByte()
  }

  return ComGuid(bytes)
}

/**
 * Reads 16 bytes at this pointer, so it must point to a complete GUID.
 */
private fun Pointer.matchesGuid(guid: ComGuid): Boolean {
  return getByteArray(0, COM_GUID_SIZE).contentEquals(guid.bytes)
}

/**
 * Inverse of parseComGuid with lowercase hex. For example, IID_IUNKNOWN formats as
 * 00000000-0000-0000-c000-000000000046.
 */
private fun formatGuid(guid: ComGuid): String {
  val bytes = guid.bytes
  val data1 = (bytes[3].toUByte().toInt() shl 24) or
    (bytes[2].toUByte().toInt() shl 16) or
    (bytes[1].toUByte().toInt() shl 8) or
    bytes[0].toUByte().toInt()
  val data2 = (bytes[5].toUByte().toInt() shl 8) or bytes[4].toUByte().toInt()
  val data3 = (bytes[7].toUByte().toInt() shl 8) or bytes[6].toUByte().toInt()
  val data4 =
    buildString {
      append("%02x".format(bytes[8].toUByte().toInt()))
      append("%02x".format(bytes[9].toUByte().toInt()))
    }
  val data5 =
    (10 until 16).joinToString("") {
      bytes[it].toUByte().toInt().toString(16).padStart(2, '0')
    }
  return "%08x-%04x-%04x-%s-%s".format(data1, data2, data3, data4, data5)
}

/**
 * Catches every Throwable so nothing propagates out of a native callback, and returns
 * fallbackResult instead. The default 0 equals S_OK.
 */
internal inline fun guardNativeComCallback(
  callbackName: String,
  fallbackResult: Int = 0,
  onFailure: (String, Throwable) -> Unit,
  block: () -> Int,
): Int = try {
  block()
} catch (failure: Throwable) {
  onFailure("WebView2 $callbackName callback failed.", failure)
  fallbackResult
}
