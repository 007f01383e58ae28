package com.jetbrains.rd.ide.model

import com.jetbrains.rdserver.core.ProtocolModel

// The client ids that a guest's client lists as active.
class CwmActiveClientsModel {
  val activeClients = linkedSetOf<String>()
}

val ProtocolModel.cwmActiveClientsModel: CwmActiveClientsModel
  get() = extensions.getOrPut(CwmActiveClientsModel::class.java) { CwmActiveClientsModel() } as CwmActiveClientsModel
