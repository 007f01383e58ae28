// Stand-in for the host's tool window internals.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.util.messages.Topic
import javax.swing.JComponent

class ToolWindowEx(override val id: String) : ToolWindow {
  /**
   * A plain component here, where the platform's tool window returns a ContentManager or null.
   */
  override var contentManagerIfCreated: JComponent? = null
  val decorator: JComponent = InternalDecoratorImpl()
}

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow)

  companion object {
    val TOPIC = Topic<ToolWindowManagerListener>("tool windows")
  }
}
