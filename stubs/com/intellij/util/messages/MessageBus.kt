// Stand-in for the host's message bus.
package com.intellij.util.messages

class Topic<L>(val name: String)

class MessageBus {
  private val subscribers = HashMap<Topic<*>, MutableList<Any>>()

  /**
   * The platform returns a separate connection that can be disconnected; here the bus itself comes
   * back.
   */
  fun connect() = this

  fun <L : Any> subscribe(topic: Topic<L>, handler: L) {
    subscribers.getOrPut(topic) { mutableListOf() } += handler
  }

  @Suppress("UNCHECKED_CAST")
  fun <L> publish(topic: Topic<L>, action: (L) -> Unit) = subscribers[topic].orEmpty().toList().forEach { action(it as L) }
}
