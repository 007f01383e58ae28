// Stand-in for the host's remote-development server: a project session's protocol model and its extensions.
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import java.util.WeakHashMap

class ProtocolModel {
  val extensions = HashMap<Class<*>, Any>()
}

private val models = WeakHashMap<ClientProjectSession, ProtocolModel>()

val ClientProjectSession.protocolModel: ProtocolModel
  get() = models.getOrPut(this) { ProtocolModel() }
