/*
 * Defines a queued Update that, when run, walks the remote app sessions and their project sessions
 * and drops one client from each session's protocol-model active-client collection; the same
 * client id is also passed to Update as its identity.
 */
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
class RemoveClientUpdate(private val clientId: ClientId) : Update(clientId) {
  override fun run() {
    // Only REMOTE app sessions are visited; sessions of other kinds are left untouched.
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession: ClientAppSession ->
      for (session in appSession.projectSessions) {
        val activeClients = session.protocolModel.cwmActiveClientsModel.activeClients
        // Entries are removed by the id's raw value, not by the ClientId object.
        activeClients.remove(clientId.value)
      }
    }
  }
}
