// Stand-in for Jewel's icon key: names a Swing icon of the platform.
package org.jetbrains.jewel.ui.icon

import javax.swing.Icon

class IntelliJIconKey(val icon: Icon) {
  companion object
}
