// Stand-in for the host's startup activity, run when a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface StartupActivity {
  fun runActivity(project: Project)
}
