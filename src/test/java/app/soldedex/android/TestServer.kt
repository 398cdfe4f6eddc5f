package app.soldedex.android

import java.net.URI
import stubs.AccountServer

/** The account-server replacement, on the port the pom points the app at (VPNPRO_AUTH_BASE_URL), one per test JVM. */
val testServer: AccountServer by lazy { AccountServer(port = URI(System.getenv("VPNPRO_AUTH_BASE_URL")).port) }
