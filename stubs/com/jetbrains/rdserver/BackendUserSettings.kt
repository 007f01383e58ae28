// Stand-in for the host's remote-development server settings.
package com.jetbrains.rdserver

object BackendUserSettings {
  val hostUserName: String = System.getProperty("user.name")
}
