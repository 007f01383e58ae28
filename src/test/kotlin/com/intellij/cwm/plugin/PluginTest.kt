/*
 * Each test opens a fresh project on the event dispatch thread. It joins a guest by registering a
 * user and connecting a remote session on a nested lifetime, and makes the guest leave by
 * terminating that lifetime. The assertions then read users, follows, active-client lists and
 * tool-window headers. onEdt rethrows failures raised on the dispatch thread, so assertions placed
 * inside it fail the test as usual.
 */
package com.intellij.cwm.plugin

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.EditorNotificationPanel
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rdserver.BackendUserSettings
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode.SUPPORTED
import com.jetbrains.rdserver.toolWindow.BackendToolWindowMode.UNSUPPORTED
import example.onEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test

class PluginTest {
  private lateinit var project: Project
  private lateinit var manager: UserManager
  private val host = ClientId.localId
  private val alice = ClientId("alice")
  private val bob = ClientId("bob")

  /**
   * ClientSessionsManager is one global object, so closing the project after each test is what
   * ends the host and guest sessions before the next test starts.
   */
  @BeforeEach
  fun open() = onEdt { project = Project.open(); manager = UserManager.getInstance(project) }

  @AfterEach
  fun close() = onEdt { project.close() }

  /**
   * Returns the guest's nested lifetime so a test can end this one guest; registration comes
   * before the session, as in the example's join.
   */
  private fun join(name: String) = project.lifetime.createNested().also {
    manager.registerUser(it, ClientId(name), name)
    ClientSessionsManager.connect(ClientId(name), ClientKind.REMOTE, project, it)
  }

  @Test
  fun `the service is the user manager and holds the host`() = onEdt {
    assertEquals(BackendUserSettings.hostUserName, manager.getUser(host).name)
  }

  @Test
  fun `a guest joins and leaves with its follows and bucket`() = onEdt {
    val aliceConnection = join("alice")
    join("bob")
    val aliceBucket = manager.getUser(alice).colorBucket
    assertEquals(3, manager.users.values.map { it.colorBucket }.distinct().size)
    assertTrue(manager.getUserProperties(RdUserId("alice"))!!.connected.value)
    assertEquals(setOf(host, alice, bob), manager.connectedUsers.keys)
    manager.registerFollower(bob, alice)
    manager.registerFollower(alice, host)
    // Ending alice's lifetime must drop her user, her properties and both follows, bob's follow of
    // her included.
    aliceConnection.terminate()
    assertEquals(setOf(host, bob), manager.users.keys)
    assertNull(manager.getUserProperties(RdUserId("alice")))
    assertTrue(manager.followers.isEmpty())
    // Rejoining must bring back her earlier bucket even though bob still holds his.
    join("alice")
    assertEquals(aliceBucket, manager.getUser(alice).colorBucket)
  }

  @Test
  fun `the checked mistakes fail`() {
    onEdt { join("alice") }
    assertThrows(AssertionError::class.java) { onEdt { join("alice") } }
    assertThrows(IllegalStateException::class.java) { onEdt { manager.getUser(bob) } }
    assertThrows(AssertionError::class.java) { onEdt { manager.registerFollower(alice, alice) } }
  }

  @Test
  fun `following is retargeted, kept in full sync and ended`() = onEdt {
    join("alice")
    join("bob")
    manager.registerFollower(alice, host)
    manager.registerFollower(bob, alice)
    assertTrue(manager.isClientFollowingHost(bob))
    assertEquals(listOf(alice, bob), manager.getFollowers(host))
    // With alice following host, host following her back is the full-sync case; after it, alice's
    // only follower is host.
    manager.registerFollower(host, alice)
    assertTrue(manager.isFullSyncBetweenHostAndClient(alice))
    assertEquals(listOf(host), manager.getFollowers(alice))
    assertEquals(emptyList<ClientId>(), manager.getFollowersWithoutHost(alice))
    manager.unregisterFollower(bob)
    assertFalse(manager.isFollowing(bob, host))
  }

  @Test
  fun `a departed guest leaves the active clients`() {
    // Two onEdt calls: the startup activity queues bob's removal on a MergingUpdateQueue that
    // flushes through invokeLater, so the check has to run in a later event than the one that
    // ended bob.
    val sessions = onEdt {
      val bobConnection = join("bob")
      // alice and carol each list the other two of the three names; once bob ends, alice is
      // expected to keep only carol and carol only alice.
      listOf("alice", "carol").map { join(it); ClientSessionsManager.getProjectSession(project, ClientId(it))!! }.onEach {
        it.protocolModel.cwmActiveClientsModel.activeClients += listOf("alice", "bob", "carol") - it.clientId.value
      }.also { bobConnection.terminate() }
    }
    onEdt { assertEquals(listOf(setOf("carol"), setOf("alice")), sessions.map { it.protocolModel.cwmActiveClientsModel.activeClients }) }
  }

  @Test
  fun `the warning shows on unsupported tool windows while someone follows`() = onEdt {
    join("alice")
    val toolWindows = ToolWindowManager.getInstance(project)
    fun header(id: String) = ((toolWindows.getToolWindow(id) as ToolWindowEx).decorator as InternalDecoratorImpl).headerComponent
    // Unregistering first makes every call a new follow of host rather than a repeat.
    fun follow() {
      manager.unregisterFollower(alice)
      manager.registerFollower(alice, host)
    }
    toolWindows.showToolWindow("Terminal", UNSUPPORTED)
    toolWindows.showToolWindow("Project", SUPPORTED)
    manager.registerFollower(alice, host)
    toolWindows.showToolWindow("Later", UNSUPPORTED)
    // Terminal, shown before the follow, and Later, shown during it, get the warning; the
    // supported Project window does not.
    assertEquals(listOf(true, false, true), listOf("Terminal", "Project", "Later").map { header(it) is EditorNotificationPanel })
    manager.unregisterFollower(alice)
    assertNull(header("Terminal"))
    manager.registerFollower(alice, host)
    (header("Terminal") as EditorNotificationPanel).closeButton.doClick()
    follow()
    assertNull(header("Terminal"))
    assertNotNull(header("Later"))
    // sessionEnabled starts false and Property tells its handlers only of changes, so it is set
    // true first for the false to fire; after that, the closed Terminal warning is expected back.
    manager.sessionEnabled.value = true
    manager.sessionEnabled.value = false
    follow()
    assertNotNull(header("Terminal"))
  }

  @Test
  fun `a colour bucket comes from the name and skips occupied ones`() {
    val bucket = CodeWithMeColors.calculateColorBucketForUser("alice", emptyList())
    // For bucket 7, bucket + 1 is 8, which is no real bucket, yet the result is still 7.
    assertEquals(bucket, CodeWithMeColors.calculateColorBucketForUser("alice", listOf(bucket + 1)))
    // Occupying its own bucket moves alice to the next free one, (bucket + 1) mod 8.
    assertNotEquals(bucket, CodeWithMeColors.calculateColorBucketForUser("alice", listOf(bucket)))
  }
}
