// Stand-in for the IntelliJ Platform's light services: @Service, and a container that creates one instance per class on first use.
package com.intellij.openapi.components

import java.util.concurrent.ConcurrentHashMap

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

open class ComponentManager {
  private val services = ConcurrentHashMap<Class<*>, Any>()

  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services.computeIfAbsent(serviceClass) { serviceClass.getDeclaredConstructor().newInstance() })
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
