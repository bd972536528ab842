// Stand-in for the IntelliJ Platform's Project: holds the project-level services.
package com.intellij.openapi.project

import com.intellij.openapi.components.ComponentManager

open class Project : ComponentManager()
