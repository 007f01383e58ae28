// The host's part: opens a project in the stand-in host, starts the session, then runs one command a line from
// standard input on the event dispatch thread and prints the state after each.
package example

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode
import javax.swing.SwingUtilities

/**
 * Guests' connection lifetimes by name; leave terminates the stored one, which removes the guest's
 * session from ClientSessionsManager and ends whatever registerUser bound to it.
 */
private val connections = HashMap<String, LifetimeDefinition>()

/**
 * Runs action on the Swing event dispatch thread and waits for it; runCatching keeps its value or
 * exception, so getOrThrow rethrows the original on this thread instead of the
 * InvocationTargetException that invokeAndWait would raise. Calling this from the dispatch thread
 * itself makes invokeAndWait throw an Error.
 */
fun <T> onEdt(action: () -> T): T {
  var result: Result<T>? = null
  SwingUtilities.invokeAndWait { result = runCatching(action) }
  // Not null here: invokeAndWait returns only after the runnable has run, and runCatching always
  // assigns.
  return result!!.getOrThrow()
}

fun main() {
  // Opened on the dispatch thread because Project.open asserts it; the session is switched on only
  // after the startup activities have run during open.
  val project = onEdt { Project.open().also { UserManager.getInstance(it).sessionEnabled.value = true } }
  // readLine gives null at the end of input, which ends the sequence and the loop.
  for (line in generateSequence(::readLine)) {
    // A blank line splits into one empty word and reaches unknown command; a command short of its
    // arguments throws IndexOutOfBoundsException, which is printed below.
    val words = line.trim().split(Regex("\\s+"))
    println("> $line")
    try {
      onEdt { run(project, words) }
    }
    catch (e: Throwable) {
      println("error: $e")
    }
    // Printed after every line, failed ones too.
    onEdt { printState(project) }
  }
  // Ending the project lifetime also ends every nested guest connection.
  onEdt { project.close() }
}

private fun run(project: Project, words: List<String>) {
  val manager = UserManager.getInstance(project)
  val toolWindows = ToolWindowManager.getInstance(project)
  when (words[0]) {
    "join" -> {
      val connection = project.lifetime.createNested()
      manager.registerUser(connection, ClientId(words[1]), words[1])
      connections[words[1]] = connection
      ClientSessionsManager.connect(ClientId(words[1]), ClientKind.REMOTE, project, connection)
      // Mimics each guest's client reporting the others: every guest session gets the ids of all
      // other guests added. Joining alice and then bob adds nothing for alice at first, then bob
      // to alice's set and alice to bob's; the linked sets ignore repeats.
      val guests = guestSessions()
      for (guest in guests) {
        guest.protocolModel.cwmActiveClientsModel.activeClients += guests.filter { it != guest }.map { it.clientId.value }
      }
    }
    "leave" -> connections.remove(words[1])?.terminate()
    "follow" -> manager.registerFollower(ClientId(words[1]), ClientId(words[2]))
    "unfollow" -> manager.unregisterFollower(ClientId(words[1]))
    "show" -> toolWindows.showToolWindow(words[1], if (words.getOrNull(2) == "unsupported") BackendToolWindowMode.UNSUPPORTED else BackendToolWindowMode.SUPPORTED)
    "close" -> (decorator(project, words[1]).headerComponent as EditorNotificationPanel).closeButton.doClick()
    "stop" -> manager.sessionEnabled.value = false
    else -> println("unknown command")
  }
}

private fun guestSessions() = ClientSessionsManager.appSessions.filter { it.kind == ClientKind.REMOTE }.flatMap { it.projectSessions }

private fun decorator(project: Project, id: String) =
  (ToolWindowManager.getInstance(project).getToolWindow(id) as ToolWindowEx).decorator as InternalDecoratorImpl

private fun printState(project: Project) {
  val manager = UserManager.getInstance(project)
  for ((clientId, user) in manager.users) {
    val connected = manager.getUserProperties(user.id)?.connected?.value
    println("  user ${user.name} (client ${clientId.value}, colour bucket ${user.colorBucket}, connected $connected)")
  }
  println("  follows: " + manager.followers.entries.joinToString { "${it.key.value} -> ${it.value.value}" })
  for (session in guestSessions()) {
    println("  active clients of ${session.clientId.value}: ${session.protocolModel.cwmActiveClientsModel.activeClients}")
  }
  for (id in ToolWindowManager.getInstance(project).toolWindowIds) {
    println("  tool window $id: header ${(decorator(project, id).headerComponent as? EditorNotificationPanel)?.text ?: "none"}")
  }
}
