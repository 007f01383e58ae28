// Stand-in for the host's tool windows: showing one creates its content and tells ToolWindowManagerListener.TOPIC.
package com.intellij.openapi.wm

import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

interface ToolWindow {
  val id: String
  val contentManagerIfCreated: JComponent?
}

class ToolWindowManager(private val project: Project) {
  private val toolWindows = LinkedHashMap<String, ToolWindowEx>()

  val toolWindowIds: Array<String>
    get() = toolWindows.keys.toTypedArray()

  fun getToolWindow(id: String): ToolWindow? = toolWindows[id]

  // The host shows a tool window, declaring its backend mode on the first show.
  fun showToolWindow(id: String, mode: BackendToolWindowMode) {
    // Unlike the platform, where a tool window is registered before it can be shown, this creates
    // one on its first show and keeps the mode of that show.
    val toolWindow = toolWindows.getOrPut(id) { ToolWindowEx(id).also { BackendToolWindowModeProvider.declare(id, mode) } }
    if (toolWindow.contentManagerIfCreated == null) {
      toolWindow.contentManagerIfCreated = JPanel().also { toolWindow.decorator.add(it, BorderLayout.CENTER) }
    }
    project.messageBus.publish(ToolWindowManagerListener.TOPIC) { it.toolWindowShown(toolWindow) }
  }

  companion object {
    fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
