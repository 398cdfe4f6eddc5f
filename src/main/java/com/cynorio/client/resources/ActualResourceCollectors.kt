/*
 * Builds name-keyed maps of each resource kind on first access and exposes them as extension
 * properties on Res. Each lazy delegate fills a LinkedHashMap once through the collector functions
 * and then returns that same map, so iteration follows insertion order. Only the drawable and font
 * maps receive entries; the string, string array and plural maps stay empty.
 */
package com.cynorio.client.resources

import java.util.LinkedHashMap

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@OptIn(InternalResourceApi::class)
private val allDrawableResourcesDelegate by lazy {
    // Filled by _collectCommonMainDrawable0Resources, whose put calls set the key order seen when
    // iterating.
    LinkedHashMap<String, DrawableResource>().also { map ->
        _collectCommonMainDrawable0Resources(map)
    }
}

/**
 * Typed as read-only Map, but each call returns the one cached map instance.
 */
public val Res.allDrawableResources: Map<String, DrawableResource>
    get() = allDrawableResourcesDelegate

private val allStringResourcesDelegate by lazy {
    // Nothing is put into this map, so allStringResources is always empty.
    LinkedHashMap<String, StringResource>().also { map ->
    }
}

public val Res.allStringResources: Map<String, StringResource>
    get() = allStringResourcesDelegate

private val allStringArrayResourcesDelegate by lazy {
    LinkedHashMap<String, StringArrayResource>().also { map ->
    }
}

public val Res.allStringArrayResources: Map<String, StringArrayResource>
    get() = allStringArrayResourcesDelegate

private val allPluralStringResourcesDelegate by lazy {
    LinkedHashMap<String, PluralStringResource>().also { map ->
    }
}

public val Res.allPluralStringResources: Map<String, PluralStringResource>
    get() = allPluralStringResourcesDelegate

@OptIn(InternalResourceApi::class)
private val allFontResourcesDelegate by lazy {
    LinkedHashMap<String, FontResource>().also { map ->
        _collectCommonMainFont0Resources(map)
    }
}

public val Res.allFontResources: Map<String, FontResource>
    get() = allFontResourcesDelegate
