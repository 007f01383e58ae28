package com.intellij.cwm.plugin.common.control

object CodeWithMeColors {
  private const val COLOR_BUCKETS = 8

  // The bucket that the name gives, or the next one that no other user occupies while one is free.
  fun calculateColorBucketForUser(userName: String, occupiedBuckets: List<Int>): Int {
    val bucket = Math.floorMod(userName.hashCode(), COLOR_BUCKETS)
    return (0 until COLOR_BUCKETS).map { (bucket + it) % COLOR_BUCKETS }.firstOrNull { it !in occupiedBuckets } ?: bucket
  }
}
