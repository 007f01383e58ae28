/*
 * Shows a warning banner in the header of tool windows that the backend reports as unsupported,
 * but only while the project has followers. A message bus listener adds the banner when such a
 * window is shown. A followers subscription sweeps every registered tool window when the follower
 * set turns non-empty or empty, using a local shown flag. Closing the banner puts KEY on the
 * window decorator so it is not added again, and turning the session off clears that mark; banner
 * texts and KEY's name come from the companion's cached string decoder.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * Construction needs a local client session for the project, because init dereferences it with !!.
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  companion object {
    /**
     * Seven per-position masks, reused in a cycle by index modulo 7 in unpackStrings.
     */
    private val CHUNK_KEYS = intArrayOf(85, 90, 106, 69, 37, 73, 56)

    /**
     * A 256-entry table indexed by the low byte of a stored string's first char; the value read is
     * the shift subtracted from both starting keys in decodeString.
     */
    private val SUBSTITUTION = intArrayOf(
      103, 44, 224, 34, 101, 49, 6, 146, 237, 126,
      79, 209, 69, 26, 14, 37, 30, 52, 150, 137,
      131, 208, 59, 86, 117, 233, 17, 188, 125, 48,
      189, 133, 162, 94, 107, 92, 51, 27, 90, 250,
      243, 106, 165, 217, 83, 215, 156, 138, 109, 55,
      141, 21, 85, 248, 160, 235, 81, 110, 164, 241,
      196, 89, 38, 230, 5, 185, 187, 119, 112, 71,
      152, 200, 153, 254, 54, 169, 35, 161, 198, 2,
      118, 31, 145, 159, 229, 190, 24, 67, 231, 0,
      242, 210, 167, 144, 93, 28, 63, 244, 139, 171,
      78, 64, 68, 239, 143, 240, 73, 219, 151, 25,
      203, 204, 202, 61, 213, 32, 105, 158, 53, 192,
      22, 7, 123, 120, 228, 253, 98, 177, 43, 36,
      129, 247, 135, 174, 249, 147, 245, 216, 95, 122,
      91, 255, 56, 238, 72, 178, 186, 163, 58, 225,
      197, 207, 116, 16, 201, 140, 182, 62, 205, 18,
      96, 214, 111, 252, 173, 206, 57, 20, 222, 41,
      19, 88, 223, 60, 15, 132, 80, 191, 127, 175,
      12, 45, 10, 218, 149, 251, 128, 13, 220, 33,
      181, 155, 108, 232, 221, 194, 70, 74, 134, 104,
      113, 157, 211, 246, 75, 82, 170, 124, 130, 39,
      136, 236, 97, 42, 183, 179, 3, 77, 234, 76,
      1, 23, 66, 9, 180, 115, 195, 212, 114, 166,
      47, 184, 8, 29, 172, 148, 11, 65, 168, 87,
      102, 46, 154, 142, 226, 193, 4, 50, 99, 84,
      121, 227, 40, 176, 100, 199
    )

    /**
     * Two unpackStrings passes fill the slots; the second starts at the index the first returned,
     * so chunks land in consecutive slots.
     */
    private val encodedStrings: Array<String?> = arrayOfNulls<String>(8).also { strings ->
      val next = unpackStrings("", 7, 56, strings, 0)
      unpackStrings("", 30, 98, strings, next)
    }

    /**
     * Cache parallel to encodedStrings; a filled slot makes decodeString return at once.
     */
    private val decodedStrings = arrayOfNulls<String>(8)

    /**
     * Initialized after the tables above, since companion initializers run in declaration order
     * and decodeString needs them; a true value marks a decorator whose banner the user closed.
     */
    val KEY: Key<Boolean> = Key.create(decodeString(25107850, -25129283, 131795341333556L.toInt()))

    // Splits length-prefixed chunks out of the packed data and unmasks each one.
    private fun unpackStrings(data: String, firstLength: Int, seed: Int, target: Array<String?>, start: Int): Int {
      // Empty data leaves target untouched and returns start.
      if (data.isEmpty()) return start
      var index = start
      var offset = 0
      var length = firstLength
      while (true) {
        // The first chunk has length firstLength, and each later length is the code of the char
        // just before its chunk: with firstLength 7, chars 0 to 6 form one chunk and char 7 gives
        // the next length.
        val chars = data.substring(offset, offset + length).toCharArray()
        for (j in chars.indices) {
          // Position 9 uses CHUNK_KEYS[2], because the masks repeat every 7 chars.
          chars[j] = (chars[j].code xor (seed xor CHUNK_KEYS[j % 7])).toChar()
        }
        target[index++] = String(chars).intern()
        offset += length
        // Returns the next free slot so a following call can continue filling the same array.
        if (offset >= data.length) return index
        length = data[offset].code
        offset++
      }
    }

    // Decodes a stored string on first use and caches the result.
    private fun decodeString(selector: Int, salt: Int, seed: Int): String {
      // Only the low 16 bits of selector xor seed xor the constant choose the slot.
      val slot = (selector xor seed xor 0xffffc9b8.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      // A slot with no stored string gives an empty result, and nothing is cached.
      val chars = encodedStrings[slot]?.toCharArray() ?: return ""
      val shift = SUBSTITUTION[chars[0].code and 0xff]
      val mixed = salt xor seed
      // The low byte of salt xor seed keys even positions and the next byte keys odd ones, each
      // lowered by shift and wrapped into 0..255; for example 10 minus a shift of 30 gives -20,
      // then 236.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // After each char is decoded, its lane's key is rotated right by 3 within a byte and
          // xored with that decoded char, so every char depends on the earlier chars in the same
          // lane.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decodedStrings[slot] = result
      return result
    }
  }

  init {
    // The listener covers windows shown later, and the followers subscription below covers windows
    // already registered.
    val connection = project.messageBus.connect()
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object: ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // The listener stays subscribed whether or not anyone follows, so each show checks for
        // followers first.
        if (!hasFollowers()) return
        val backendMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (backendMode.isUnsupported) addNotification(toolWindow)
      }
    })
    // Keeps changes among a non-empty follower set from sweeping again, and lets removal run only
    // after an add sweep.
    var shown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        if (!shown) {
          shown = true
          ToolWindowManager.getInstance(project).let { toolWindowManager ->
            toolWindowManager.toolWindowIds.forEach { id ->
              val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
              val backendMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, session)
              if (backendMode.isUnsupported) addNotification(toolWindow)
            }
          }
        }
      } else {
        // No add sweep has run, so there is nothing to remove.
        if (!shown) return@advise
        shown = false
        ToolWindowManager.getInstance(project).let { toolWindowManager ->
          toolWindowManager.toolWindowIds.forEach { id ->
            val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
            // KEY is left in place, so a banner the user closed stays hidden when followers come
            // back.
            removeNotification(toolWindow)
          }
        }
      }
    }

    // Clears the close marks so banners can appear again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      ToolWindowManager.getInstance(project).let { toolWindowManager ->
        toolWindowManager.toolWindowIds.forEach { id ->
          val toolWindow = toolWindowManager.getToolWindow(id) ?: return@forEach
          if (toolWindow.contentManagerIfCreated == null) return@forEach
          ((toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl)?.let { decorator ->
            ClientProperty.remove(decorator, KEY)
          }
        }
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return UserManager.getInstance(project).followers.isNotEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    // Windows whose content manager has not been created are skipped.
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    if (ClientProperty.get(decorator, KEY) == true) return
    // The banner only goes into an empty header slot, so a header of any other kind is not
    // replaced.
    if (decorator.headerComponent == null) {
      val notification = MyNotification().apply {
        text = CodeWithMeBackendBundle.message(decodeString(-1849448301, 1849435806, 108239320277289L.toInt()))
        toolTipText = CodeWithMeBackendBundle.message(decodeString(-1849448302, 1849450738, 108239320277289L.toInt()))
        setCloseAction {
          // Acts only while the header still holds this banner type.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
      decorator.headerComponent = notification
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Removes only this tracker's banner type and leaves other headers alone.
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  /**
   * Subclass used as a type marker so that the add, close and remove paths can recognize their own
   * banner.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())
}
