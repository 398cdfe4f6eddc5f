/*
 * Root entry point for packaged resources: byte and URI lookups that share one path prefix, plus
 * empty holder objects that resource extension properties attach to.
 */
package com.cynorio.client.resources

import java.io.IOException
import java.net.URISyntaxException

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

/**
 * Each path is resolved under the shared prefix, e.g. readBytes("font/manrope_bold.ttf") reads
 * "composeResources/com.cynorio.client.resources/font/manrope_bold.ttf".
 */
object Res {
  @OptIn(InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/com.cynorio.client.resources/$path")

  @OptIn(InternalResourceApi::class)
  @Throws(IOException::class, URISyntaxException::class)
  public fun getUri(path: String): String = getResourceUri("composeResources/com.cynorio.client.resources/$path")

  /**
   * Empty objects act only as receivers, e.g. Res.drawable.logo_badge.
   */
  public object drawable

  public object font

  public object string

  public object array

  public object plurals
}
