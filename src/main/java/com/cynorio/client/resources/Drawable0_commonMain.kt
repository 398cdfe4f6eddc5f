/*
 * Declares four drawable resources as lazy extension properties on Res.drawable. Each is a
 * DrawableResource with ID "drawable:<name>" and a single qualifier-free ResourceItem pointing at
 * a PNG under the MD prefix. _collectCommonMainDrawable0Resources puts these properties into a
 * caller-supplied map keyed by bare name, which is how Res.allDrawableResources gets filled.
 */
package com.cynorio.client.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

/**
 * Matches the prefix that Res.readBytes and Res.getUri prepend, so item paths resolve the same
 * way.
 */
private const val MD: String = "composeResources/com.cynorio.client.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.drawable.logo_badge: DrawableResource by lazy {
      DrawableResource("drawable:logo_badge", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo_badge.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.logo_badge_noring: DrawableResource by lazy {
      DrawableResource("drawable:logo_badge_noring", setOf(
        ResourceItem(setOf(), "${MD}drawable/logo_badge_noring.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.wordmark_amber: DrawableResource by lazy {
      DrawableResource("drawable:wordmark_amber", setOf(
        ResourceItem(setOf(), "${MD}drawable/wordmark_amber.png", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.drawable.wordmark_ember: DrawableResource by lazy {
      DrawableResource("drawable:wordmark_ember", setOf(
        ResourceItem(setOf(), "${MD}drawable/wordmark_ember.png", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys drop the "drawable:" part of the ID; put replaces any entry already stored under the same
  // key.
  map.put("logo_badge", Res.drawable.logo_badge)
  map.put("logo_badge_noring", Res.drawable.logo_badge_noring)
  map.put("wordmark_amber", Res.drawable.wordmark_amber)
  map.put("wordmark_ember", Res.drawable.wordmark_ember)
}
