// Stand-in for the host's reactive library: lifetimes that run their termination actions when they end.
package com.jetbrains.rd.util.lifetime

open class Lifetime internal constructor() {
  protected val actions = mutableListOf<() -> Unit>()
  var isAlive = true
    protected set

  fun onTermination(action: () -> Unit) {
    if (isAlive) actions += action else action()
  }

  // A nested lifetime ends with its parent, or earlier.
  fun createNested(): LifetimeDefinition = LifetimeDefinition().also { child ->
    val terminate = { child.terminate() }
    onTermination(terminate)
    child.onTermination { actions -= terminate }
  }
}

class LifetimeDefinition : Lifetime() {
  fun terminate() {
    if (!isAlive) return
    isAlive = false
    actions.toList().asReversed().forEach { it() }
    actions.clear()
  }
}
