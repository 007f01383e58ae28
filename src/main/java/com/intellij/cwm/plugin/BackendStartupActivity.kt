/*
 * Runs for each opened project: it builds the tool-window warning tracker for that project, then
 * watches the project's user map for the project lifetime and queues a RemoveClientUpdate keyed by
 * the client id of each user that is removed.
 */
package com.intellij.cwm.plugin

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker
import com.intellij.cwm.plugin.users.RemoveClientUpdate
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.StartupActivity
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.IViewableMap

// Shows the tool-window warning while the host is followed, and drops departed guests from the active-client lists.
class BackendStartupActivity : StartupActivity {
  override fun runActivity(project: Project) {
    BackendToolwindowUnsupportedNotificationTracker(project)
    val queue = MergingUpdateQueue("RemoveClientUpdate")
    // advise first replays the users already present as adds, and those queue nothing; the queue
    // runs its updates later on the dispatch thread, not inside the removal itself.
    UserManager.getInstance(project).users.advise(project.lifetime) { event ->
      if (event is IViewableMap.Event.Remove) queue.queue(RemoveClientUpdate(event.key))
    }
  }
}
