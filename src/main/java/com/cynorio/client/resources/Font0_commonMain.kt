/*
 * Declares four Manrope font weights as lazy extension properties on Res.font, each a FontResource
 * with ID "font:<name>" and one qualifier-free ResourceItem for a TTF under the MD prefix.
 * _collectCommonMainFont0Resources puts them into a caller's map by bare name, which fills
 * Res.allFontResources.
 */
package com.cynorio.client.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.cynorio.client.resources/"

@OptIn(InternalResourceApi::class)
internal val Res.font.manrope_bold: FontResource by lazy {
      // The ID prefix "font:" separates fonts from drawables that might share a name.
      FontResource("font:manrope_bold", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_bold.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.manrope_medium: FontResource by lazy {
      FontResource("font:manrope_medium", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_medium.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.manrope_regular: FontResource by lazy {
      FontResource("font:manrope_regular", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_regular.ttf", -1, -1),
      ))
    }

@OptIn(InternalResourceApi::class)
internal val Res.font.manrope_semibold: FontResource by lazy {
      FontResource("font:manrope_semibold", setOf(
        ResourceItem(setOf(), "${MD}font/manrope_semibold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Reading each property here triggers its lazy initializer, so the map holds fully built
  // resources.
  map.put("manrope_bold", Res.font.manrope_bold)
  map.put("manrope_medium", Res.font.manrope_medium)
  map.put("manrope_regular", Res.font.manrope_regular)
  map.put("manrope_semibold", Res.font.manrope_semibold)
}
