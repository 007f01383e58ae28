package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

// Removes the client from the active clients of every project session of each remote app session.
class RemoveClientUpdate(private val currentClientId: ClientId) : Update(currentClientId) {
  override fun run() {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession: ClientAppSession ->
      for (session in appSession.projectSessions) {
        val activeClients = session.protocolModel.cwmActiveClientsModel.activeClients
        activeClients.remove(currentClientId.value)
      }
    }
  }
}
