// Stand-in for the host's application.
package com.intellij.util

import java.awt.EventQueue

class Application {
  fun assertIsDispatchThread() = check(EventQueue.isDispatchThread()) { "Access is allowed from the event dispatch thread only" }
}

val application = Application()
