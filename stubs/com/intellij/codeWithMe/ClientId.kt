// Stand-in for the host's client id: the host itself is "host".
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  companion object {
    val localId = ClientId("host")
  }
}
