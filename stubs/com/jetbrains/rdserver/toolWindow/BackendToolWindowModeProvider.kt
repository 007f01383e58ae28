// Stand-in for the host's remote-development server: the backend mode that the host declared for each tool window.
package com.jetbrains.rdserver.toolWindow

import com.intellij.openapi.client.ClientProjectSession

enum class BackendToolWindowMode {
  SUPPORTED, UNSUPPORTED;

  val isUnsupported: Boolean
    get() = this == UNSUPPORTED
}

object BackendToolWindowModeProvider {
  private val modes = HashMap<String, BackendToolWindowMode>()

  fun declare(id: String, mode: BackendToolWindowMode) {
    modes[id] = mode
  }

  fun getBackendToolWindowMode(id: String, session: ClientProjectSession) = modes[id] ?: BackendToolWindowMode.SUPPORTED
}
