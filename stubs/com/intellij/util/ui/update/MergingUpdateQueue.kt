// Stand-in for the host's update queue: one update per identity, run later on the event dispatch thread.
package com.intellij.util.ui.update

import java.awt.EventQueue

abstract class Update(val identity: Any) : Runnable

class MergingUpdateQueue(val name: String) {
  private val pending = LinkedHashMap<Any, Update>()

  fun queue(update: Update) = synchronized(pending) {
    if (pending.isEmpty()) EventQueue.invokeLater(::flush)
    pending[update.identity] = update
  }

  private fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }
}
