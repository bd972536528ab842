// Stand-in for the IntelliJ Platform's light services: @Service, and a container that creates one instance per class on first use.
package com.intellij.openapi.components

@Target(AnnotationTarget.CLASS)
annotation class Service(vararg val value: Level) {
  enum class Level { APP, PROJECT }
}

open class ComponentManager {
  private val services = HashMap<Class<*>, Any>()

  /** Synchronized, not computeIfAbsent: creating a service may look up another one. */
  @Synchronized
  fun <T : Any> getService(serviceClass: Class<T>): T =
    serviceClass.cast(services[serviceClass] ?: serviceClass.getDeclaredConstructor().newInstance().also { services[serviceClass] = it })
}

inline fun <reified T : Any> ComponentManager.service(): T = getService(T::class.java)
