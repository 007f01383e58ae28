/*
 * Tracks the users of a shared session and who follows whom, keyed by ClientId. registerUser adds
 * a user model, a color bucket and a properties entry, and ties their removal to the Lifetime it
 * is given. The init flow mirrors each user into a ConnectableUser whose connected flag then feeds
 * that user's properties. registerFollower and unregisterFollower edit a follower-to-followee map,
 * collapse one level of chained following and report that through onFollowingRetargeted. Log and
 * assertion messages are stored encoded in the companion and decoded lazily.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses supply the thread check and the retarget callback; most mutating and lookup methods
 * call assertIsDispatchThread first.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Each follower maps to exactly one followee, so following someone new replaces the previous
   * entry.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter :OptProperty<Int> = OptProperty<Int>(0)
  protected abstract fun assertIsDispatchThread()
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  init {
    // For the manager's lifetime, every model put into myUsers is wrapped as a ConnectableUser
    // whose connected flag starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { rdUserModel ->
      ConnectableUser(rdUserModel, Property(true))
    }
  }

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues { it.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  private var nextId = 0

  /**
   * A list rather than a set, so two users sharing a bucket each hold their own entry.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val key = 23446914902000L.toInt()
    assertIsDispatchThread()

    // Registering the same clientId twice fails this assertion when assertions are enabled.
    assert(!users.containsKey(clientId)) { decodeString(-688451617, -688439358, key) + clientId }
    // The occupied buckets are passed in so the calculation can take the buckets already in use
    // into account.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val rdUserId = RdUserId(clientId.value)
    // The properties and their view are set up before the user is added to myUsers, so the
    // ConnectableUser created by the init flow is already watched when it appears, and its
    // connected flag flows into these properties.
    myUserProperties[rdUserId] = RdUserProperties().also { userProperties ->
      connectableUsers.view(lifetime) { connectableUserLifetime,  clientIdAndUser ->
        if (clientIdAndUser.key.value == rdUserId.clientIdValue) {
          // Stops flowing when that connectable user's own lifetime ends.
          clientIdAndUser.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
        }
      }
    }

    myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)
    LOG.debug { decodeString(-688451618, 688443044, key) + userName + decodeString(-688451619, 688453756, key) + clientId.value }

    // All cleanup is tied to the caller's lifetime, so ending that lifetime is the only way this
    // method unregisters a user.
    lifetime.onTermination {
      val terminationKey = 87462645650731L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) { decodeString(68386077, -68364428, terminationKey) + clientId.value }
      LOG.debug { decodeString(68386078, -68383708, terminationKey) + userName + decodeString(68386079, 68370248, terminationKey) + clientId.value }

      // Removes a single occurrence, which leaves another user's entry for the same bucket in
      // place.
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)

      // Drops what this user followed; the loop below drops everyone who followed this user.
      myFollowers.remove(clientId)

      // Iterates over a copied list because entries are removed from the map inside the loop.
      for ((follower, followee) in followers.toList()) {
        if (followee == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    // Throws for an unknown client, so registerFollower and unregisterFollower also fail on
    // unregistered ids.
    return users[clientId] ?: throw IllegalStateException(decodeString(1322135603, -1322134769, 89681889957904L.toInt()) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    // Unlike the RdUserId overload, a missing entry throws instead of returning null.
    return userProperties[RdUserId(clientId.value)] ?: throw IllegalStateException(decodeString(-797104229, 797098565, 8904264290234L.toInt()) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val key = 120730533130290L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decodeString(997578772, 997565782, key) + who }
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decodeString(997578775, -997567389, key) + whoUser.name + decodeString(997578774, -997582430, key) + who +
             decodeString(997578761, 997578300, key) + whomUser.name + decodeString(997578760, 997566914, key) + whom)

    // Example: B already follows C and A asks to follow B; A is first set to follow B and then
    // moved to C.
    val transitiveFollow = myFollowers[whom]
    myFollowers[who] = whom
    if (transitiveFollow == null) return // whom follows nobody, so there is nothing else to do
    // If whom already follows who, a plain mutual follow is kept, so who stays on whom.
    if (transitiveFollow == who) return // loop

    // apply transitive following
    myFollowers[who] = transitiveFollow
    // Gives the subclass the final target, the follower and the user originally asked for.
    onFollowingRetargeted(transitiveFollow, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val key = 10483937145482L.toInt()
    assertIsDispatchThread()
    val whoUser = getUser(who)
    LOG.info(decodeString(78043826, -78025047, key) + whoUser.name + decodeString(78043829, 78024991, key) + who +
             decodeString(78043828, 78035925, key))
    // Removing a client that follows nobody changes nothing.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId) = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId) = isFollowing(who, ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // Checks direct following only; a client with no entry yields false.
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2)
          && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId) =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans all entries, so the cost grows with the number of followers.
    return followers.entries.filter { it.value == whom }.map { it.key }
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filterNot { it == ClientId.localId }
  }

  companion object {
    /**
     * Indexed by character position modulo 7 when blobs are unpacked.
     */
    private val SEGMENT_KEYS = intArrayOf(41, 9, 36, 16, 119, 122, 112)

    /**
     * Indexed by the low byte of an encoded string's first character to get the offset subtracted
     * from both running keys.
     */
    private val BYTE_KEYS = intArrayOf(
      186, 222, 7, 143, 156, 68, 247, 121, 21, 252,
      203, 107, 50, 117, 113, 169, 209, 70, 56, 45,
      38, 236, 199, 13, 213, 210, 88, 129, 232, 250,
      52, 3, 124, 16, 78, 246, 101, 127, 171, 44,
      67, 106, 33, 28, 60, 47, 146, 40, 79, 152,
      42, 204, 179, 196, 153, 46, 150, 96, 63, 62,
      237, 35, 249, 95, 180, 22, 136, 253, 229, 118,
      2, 207, 160, 48, 19, 239, 9, 188, 192, 144,
      137, 8, 27, 11, 138, 182, 190, 64, 37, 255,
      41, 244, 227, 126, 24, 185, 69, 6, 43, 125,
      193, 230, 20, 15, 123, 174, 104, 202, 189, 135,
      1, 197, 248, 211, 159, 168, 76, 87, 74, 94,
      217, 110, 221, 245, 120, 228, 36, 147, 233, 177,
      226, 116, 14, 242, 61, 141, 194, 225, 31, 108,
      115, 25, 254, 0, 140, 214, 66, 201, 71, 191,
      85, 59, 73, 234, 216, 166, 5, 49, 241, 139,
      100, 122, 82, 243, 32, 10, 90, 89, 84, 65,
      99, 30, 157, 208, 23, 34, 119, 92, 218, 75,
      231, 91, 86, 133, 114, 198, 154, 81, 39, 167,
      17, 162, 181, 72, 161, 158, 238, 145, 178, 51,
      148, 195, 164, 58, 219, 93, 251, 54, 172, 109,
      112, 29, 102, 149, 83, 103, 240, 212, 235, 223,
      111, 220, 215, 200, 132, 77, 26, 187, 224, 131,
      176, 12, 151, 97, 105, 155, 80, 205, 175, 134,
      98, 173, 142, 4, 183, 18, 57, 165, 55, 53,
      206, 130, 170, 184, 128, 163
    )

    private val encodedStrings: Array<String?> = loadEncodedStrings()
    /**
     * Cache of decoded messages, sharing its slot numbering with encodedStrings.
     */
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project): FollowMeManager = project.service()

    // Messages are stored encoded and decoded on first use
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot is the low 16 bits of the mixed value and must fall within the 33-entry arrays.
      val slot = (index xor key xor 0xffffa82b.toInt()) and 0xffff
      decodedStrings[slot]?.let { return it }
      val chars = encodedStrings[slot]?.toCharArray() ?: return ""
      // The offset depends on the encoded first character, so it is read before any character is
      // changed.
      val offset = BYTE_KEYS[chars[0].code and 0xff]
      val mixed = seed xor key
      var evenKey = (mixed and 0xff) - offset
      // Wraps into 0..255; for example, a low byte of 10 with an offset of 30 gives -20, which
      // becomes 236.
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // Each key rotates its byte right by three and mixes in the character just decoded, so
          // every character depends on those at the same parity before it.
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[j].code) and 0xff
        }
        else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      // Interned and cached, so later calls for the same slot return the same instance without
      // decoding again.
      val decoded = String(chars).intern()
      decodedStrings[slot] = decoded
      return decoded
    }

    // Each blob holds chunks; the first chunk has a fixed length, every later one is prefixed by its length
    private fun loadEncodedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      var count = 0
      // Each triple holds a blob, the length of its first chunk and a key XORed into every
      // character; empty blobs are skipped.
      for ((blob, firstLength, blobKey) in listOf(Triple("", 8, 117), Triple("", 13, 40))) {
        if (blob.isEmpty()) continue
        var length = firstLength
        var pos = -1
        while (true) {
          pos++
          val chars = blob.substring(pos, pos + length).toCharArray()
          for (j in chars.indices) {
            chars[j] = (chars[j].code xor (blobKey xor SEGMENT_KEYS[j % 7])).toChar()
          }
          strings[count++] = String(chars).intern()
          pos += length
          if (pos >= blob.length) break
          // The character's code is used directly as the next chunk's length.
          length = blob[pos].code
        }
      }
      return strings
    }
  }

}
