// Stand-in for the host's client properties and notification panel.
package com.intellij.ui

import com.intellij.openapi.util.Key
import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

object ClientProperty {
  @Suppress("UNCHECKED_CAST")
  fun <T> get(component: JComponent, key: Key<T>): T? = component.getClientProperty(key) as T?

  fun <T> put(component: JComponent, key: Key<T>, value: T) = component.putClientProperty(key, value)

  fun remove(component: JComponent, key: Key<*>) = component.putClientProperty(key, null)
}

open class EditorNotificationPanel(background: Color) : JPanel(BorderLayout()) {
  private val label = JLabel()
  val closeButton = JButton("x")

  var text: String
    get() = label.text
    set(value) { label.text = value }

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
    add(closeButton, BorderLayout.EAST)
  }

  /**
   * Each call here adds one more listener, so earlier close actions still run; the host's panel
   * keeps only the latest action.
   */
  fun setCloseAction(action: () -> Unit) = closeButton.addActionListener { action() }
}
