// Stand-in for the host's project: its message bus, its lifetime, and the services and startup activities of META-INF/plugin.xml.
package com.intellij.openapi.project

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.startup.StartupActivity
import com.intellij.util.application
import com.intellij.util.messages.MessageBus
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import javax.xml.parsers.DocumentBuilderFactory
import org.w3c.dom.Element

class Project private constructor() {
  val messageBus = MessageBus()
  val lifetimeDefinition = LifetimeDefinition()
  private val services = HashMap<Class<*>, Any>()

  // Creates once the implementation that plugin.xml names for the service, or the class itself.
  fun <T : Any> getService(serviceClass: Class<T>): T = serviceClass.cast(services.getOrPut(serviceClass) {
    val implementation = declared("projectService").firstOrNull { it.getAttribute("serviceInterface") == serviceClass.name }
      ?.getAttribute("serviceImplementation") ?: serviceClass.name
    Class.forName(implementation).getConstructor(Project::class.java).newInstance(this)
  })

  fun close() = lifetimeDefinition.terminate()

  companion object {
    private val pluginXml by lazy {
      Project::class.java.getResourceAsStream("/META-INF/plugin.xml").use { DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(it) }
    }

    private fun declared(tag: String) = pluginXml.getElementsByTagName(tag).let { nodes -> (0 until nodes.length).map { nodes.item(it) as Element } }

    // Opens a project as the host does, on the event dispatch thread.
    fun open(): Project {
      application.assertIsDispatchThread()
      val project = Project()
      ClientSessionsManager.connect(ClientId.localId, ClientKind.LOCAL, project, project.lifetimeDefinition)
      for (activity in declared("postStartupActivity")) {
        (Class.forName(activity.getAttribute("implementation")).getConstructor().newInstance() as StartupActivity).runActivity(project)
      }
      return project
    }
  }
}
