package com.intellij.bro.simulations

import com.intellij.bro.BroBundle
import java.net.URLEncoder

/**
 * The sites whose hashtag feeds the short-video screen shows. Entry names are stored and compared,
 * so they must stay stable.
 */
internal enum class ShortVideoPlatform(private val landingUrlPattern: String) {
  TIKTOK("https://www.tiktok.com/tag/%s"),
  INSTAGRAM("https://www.instagram.com/explore/tags/%s/"),
  YOUTUBE("https://www.youtube.com/hashtag/%s/shorts");

  val displayName: String
    get() = BroBundle.message("short.video.platform.$name")

  /** The page of [primaryTag] on this site; a custom entry that is a URL is loaded as it is. */
  fun landingUrl(primaryTag: String): String =
    if (isUrl(primaryTag)) primaryTag else landingUrlPattern.format(URLEncoder.encode(primaryTag, Charsets.UTF_8))

  companion object {
    fun isUrl(text: String): Boolean = listOf("http://", "https://", "file:").any { text.startsWith(it, ignoreCase = true) }

    fun fromName(name: String?): ShortVideoPlatform? = entries.firstOrNull { it.name == name }
  }
}
