// Stand-in for Jewel's bridge from a platform (Swing) icon to an icon key.
package org.jetbrains.jewel.bridge.icon

import javax.swing.Icon
import org.jetbrains.jewel.ui.icon.IntelliJIconKey

fun IntelliJIconKey.Companion.fromPlatformIcon(icon: Icon): IntelliJIconKey = IntelliJIconKey(icon)
