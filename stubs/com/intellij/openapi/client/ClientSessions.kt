// Stand-in for the host's client sessions: one app session per connected client, with its project sessions.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import com.intellij.util.Application
import com.jetbrains.rd.util.lifetime.Lifetime

enum class ClientKind { LOCAL, REMOTE }

class ClientAppSession(val clientId: ClientId, val kind: ClientKind) {
  val projectSessions = mutableListOf<ClientProjectSession>()
}

class ClientProjectSession(val clientId: ClientId, val project: Project)

object ClientSessionsManager {
  val appSessions = mutableListOf<ClientAppSession>()

  fun getProjectSession(project: Project, clientId: ClientId): ClientProjectSession? =
    appSessions.filter { it.clientId == clientId }.flatMap { it.projectSessions }.firstOrNull { it.project == project }

  // A client connects: an app session with one project session opens, and both close when the lifetime ends.
  fun connect(clientId: ClientId, kind: ClientKind, project: Project, lifetime: Lifetime) {
    val session = ClientAppSession(clientId, kind).apply { projectSessions += ClientProjectSession(clientId, project) }
    appSessions += session
    lifetime.onTermination { appSessions -= session }
  }
}

object ClientSessionsUtil {
  fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) {
    ClientSessionsManager.appSessions.filter { it.kind == kind }.forEach(action)
  }
}
