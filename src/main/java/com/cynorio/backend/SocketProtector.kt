/*
 * Single-method interface taking a socket file descriptor, returning an Int.
 */
package com.cynorio.backend

fun interface SocketProtector {
    fun bypass(fd: Int): Int
}
