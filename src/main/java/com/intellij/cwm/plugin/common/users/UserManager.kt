/*
 * Per-project users and follows: it extends FollowMeManager on the project lifetime, supplies the
 * dispatch-thread check that the base declares, logs follows retargeted through someone else and
 * adds sessionEnabled, which starts false. The host user is registered during construction.
 */
package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.Property

class UserManager(project: Project) : FollowMeManager(project.lifetime) {
  val sessionEnabled = Property(false)

  init {
    initializeHostUser(project.lifetime)
  }

  override fun assertIsDispatchThread() = application.assertIsDispatchThread()

  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    LOG.info("${who.value} follows ${transitiveFollowId.value}, whom ${whomUser.name} follows")
  }

  companion object {
    private val LOG = Logger.getInstance(UserManager::class.java)

    /**
     * The cast fails unless the project's FollowMeManager service is this class.
     */
    fun getInstance(project: Project) = FollowMeManager.getInstance(project) as UserManager
  }
}
