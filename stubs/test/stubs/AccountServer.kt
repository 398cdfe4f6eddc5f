// Stands in for the account server that the app reaches at VPNPRO_AUTH_BASE_URL (the /api/... endpoints of
// AuthClient, ServersClient, DevicesClient, SitesClient, CountryRangesClient, AppVersionsClient, TariffClient,
// MercureClient and the app's profile call), for its Mercure push hub (MercureListener's SSE stream) and for
// the VPN server fleet behind it (each server answers UDP datagrams on its own port on 127.0.0.1).
// A small working replacement with in-memory state, for the tests and the start command.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The account server on 127.0.0.1 ([port] 0 takes a free one; see [baseUrl]). A new account gets one
 * server in each of [zones], the country [countryCode] and a plan of [maxDevices] devices; the latest
 * app version of every platform is [latestVersion]. Every call is served on the server's own state;
 * the public calls below are the server operator's, for tests and the start command.
 */
class AccountServer(
    private val zones: List<String> = listOf("DE", "NL"),
    private val countryCode: String = "DE",
    private val maxDevices: Int = 3,
    latestVersion: String = "1.0.100",
    port: Int = 0,
) {
    private class Device(val id: String, val deviceId: String, var publicKey: String, val address: String) {
        val createdAt: Instant = Instant.now()
        var name: String? = null
        var locale: String? = null
        var appVersion: String? = null
        var platform: String? = null
        var hasSlot = false
    }

    /** One VPN server of a fleet: it echoes every datagram on [socket] back while it is not [down]. */
    private class Server(val id: String, val zone: String) {
        val socket = DatagramSocket(0, InetAddress.getByName(HOST))
        @Volatile var down = false
        val publicKey = randomKey()
        val presharedKey = randomKey()
        val s1 = 15 + random.nextInt(100)
        val s2 = 15 + random.nextInt(100)
        val headers = List(4) { 5L + random.nextInt(Int.MAX_VALUE) }

        init {
            thread(isDaemon = true, name = "udp-server-$id") {
                val buf = ByteArray(2048)
                while (true) {
                    val packet = DatagramPacket(buf, buf.size)
                    try {
                        socket.receive(packet)
                        if (!down) socket.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
                    } catch (_: IOException) {
                        if (socket.isClosed) break
                    }
                }
            }
        }
    }

    private class Account(val code: String, var maxDevices: Int) {
        val id: String = UUID.randomUUID().toString()
        val topic = "accounts/$id"
        val createdAt: Instant = Instant.now()
        val devices = mutableListOf<Device>()
        val sites = mutableListOf<Pair<String, String>>()
        val fleet = mutableListOf<Server>()
    }

    private class Session(val account: Account, val device: Device)

    private class Subscriber(val topics: Set<String>) {
        val queue = LinkedBlockingQueue<String>()
    }

    private val accounts = mutableMapOf<String, Account>()
    private val tokens = mutableMapOf<String, Session>()
    private val refreshTokens = mutableMapOf<String, Session>()
    private val subscriberTokens = mutableMapOf<String, Account>()
    private val subscribers = CopyOnWriteArrayList<Subscriber>()
    private val appVersions = mutableMapOf("android" to latestVersion)
    private val countryRanges = zones.withIndex().associate { (i, zone) -> zone to listOf("198.18.$i.0/24") }
    private var addressCount = 0

    private val executor = Executors.newCachedThreadPool { r -> Thread(r, "account-server").apply { isDaemon = true } }
    private val http = HttpServer.create(InetSocketAddress(HOST, port), 0).apply {
        createContext("/") { handle(it) }
        executor = this@AccountServer.executor
        start()
    }

    /** "http://127.0.0.1:<port>", for VPNPRO_AUTH_BASE_URL. */
    val baseUrl = "http://$HOST:${http.address.port}"

    /** A new account without devices; returns its access code. */
    @Synchronized
    fun createAccount(): String = newAccount().code

    /** Pushes a "message" event with [text] to the subscribers of the account with [code]. */
    @Synchronized
    fun postNotice(code: String, text: String) = push(account(code), "message", JsonPrimitive(text))

    /** True while someone listens to the push hub for the account with [code]. */
    fun hasSubscriber(code: String): Boolean {
        val topic = synchronized(this) { account(code).topic }
        return subscribers.any { topic in it.topics }
    }

    /** The ids of the account's servers, in the order GET /api/servers lists them. */
    @Synchronized
    fun serverIds(code: String): List<String> = account(code).fleet.map { it.id }

    /** Stops the UDP answer of the server [serverId]; it stays in its fleet. */
    @Synchronized
    fun takeDown(serverId: String) {
        server(serverId).second.down = true
    }

    /** Brings up a new server in [zone] for the account with [code], pushes "add" and returns its id. */
    @Synchronized
    fun addServer(code: String, zone: String): String {
        val account = account(code)
        val server = Server(UUID.randomUUID().toString(), zone)
        account.fleet += server
        push(account, "add", buildJsonObject { put("id", server.id) })
        return server.id
    }

    /** Retires the server [serverId] and pushes "remove". */
    @Synchronized
    fun removeServer(serverId: String) {
        val (account, server) = server(serverId)
        account.fleet -= server
        server.socket.close()
        push(account, "remove", buildJsonObject { put("id", server.id) })
    }

    /** Sets the plan's device maximum; the newest devices beyond it lose their slots. */
    @Synchronized
    fun setMaxDevices(code: String, max: Int) {
        val account = account(code)
        account.maxDevices = max
        account.devices.filter { it.hasSlot }.drop(max).forEach { it.hasSlot = false }
    }

    /** The account's devices as GET /api/devices lists them, with locale, app version and platform. */
    @Synchronized
    fun devices(code: String): List<JsonObject> = account(code).devices.map { deviceJson(it, null) }

    /** Closes the push streams, the HTTP server and every server's UDP socket. */
    fun stop() {
        subscribers.forEach { it.queue.add(CLOSE) }
        // Waits up to a second for the push streams to end on their own.
        http.stop(1)
        executor.shutdownNow()
        synchronized(this) { accounts.values.forEach { a -> a.fleet.forEach { it.socket.close() } } }
    }

    private fun handle(ex: HttpExchange) {
        try {
            if (ex.requestMethod == "GET" && ex.requestURI.rawPath == HUB_PATH) return subscribe(ex)
            val (status, body) = synchronized(this) { route(ex, ex.requestMethod, ex.requestURI.rawPath.split("/").drop(1)) }
            respond(ex, status, body)
        } catch (e: Exception) {
            runCatching { respond(ex, 500, errorBody("${e::class.simpleName}: ${e.message}")) }
        }
    }

    private fun route(ex: HttpExchange, method: String, path: List<String>): Pair<Int, JsonElement> {
        when ("$method ${path.joinToString("/")}") {
            "POST api/register" -> {
                val body = body(ex)
                val account = newAccount()
                return 200 to sessionJson(attach(account, body), account.code)
            }
            "POST api/login" -> {
                val body = body(ex)
                val account = accounts[normalize(body.string("code"))]
                    ?: return 404 to errorBody("Unknown access code")
                return 200 to sessionJson(attach(account, body), null)
            }
            "POST api/token/refresh" -> {
                val session = refreshTokens.remove(body(ex).string("refresh_token"))
                    ?: return 401 to errorBody("Invalid refresh token")
                return 200 to sessionJson(session, null)
            }
            "GET api/app-versions/latest" -> {
                val version = appVersions[query(ex)["platform"]?.firstOrNull()]
                    ?: return 404 to errorBody("Unknown platform")
                return 200 to buildJsonObject { put("version", version) }
            }
        }
        val session = tokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")]
            ?: return 401 to errorBody("Unauthorized")
        val account = session.account
        val device = session.device
        return when ("$method ${path.take(2).joinToString("/")}/${path.size}") {
            "GET api/servers/2" -> {
                if (!device.hasSlot) return 403 to errorBody("Device limit reached")
                200 to buildJsonObject { put("servers", JsonArray(account.fleet.map { serverJson(it, device) })) }
            }
            "POST api/replace-server/2" -> {
                val zone = body(ex).string("zone")
                val index = account.fleet.indexOfFirst { it.zone == zone }
                if (index < 0) return 404 to errorBody("No server in zone $zone")
                val old = account.fleet[index]
                val new = Server(UUID.randomUUID().toString(), zone)
                account.fleet[index] = new
                old.socket.close()
                push(account, "remove", buildJsonObject { put("id", old.id) })
                push(account, "add", buildJsonObject { put("id", new.id) })
                200 to serverJson(new, device)
            }
            "GET api/devices/2" ->
                200 to buildJsonObject { put("devices", JsonArray(account.devices.map { deviceJson(it, device) })) }
            "PATCH api/devices/3" -> {
                val body = body(ex)
                when (path[2]) {
                    "locale" -> device.locale = body.string("locale")
                    "version" -> {
                        device.appVersion = body.string("appVersion")
                        device.platform = body.string("platform")
                    }
                    else -> {
                        val target = account.devices.firstOrNull { it.id == path[2] || it.deviceId == path[2] }
                            ?: return 404 to errorBody("No such device")
                        target.name = (body["name"] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
                        return 200 to deviceJson(target, device)
                    }
                }
                200 to deviceJson(device, device)
            }
            "POST api/devices/3" -> {
                if (path[2] != "claim-slot") return 404 to errorBody("Not found")
                var freed: Device? = null
                if (!device.hasSlot) {
                    val holders = account.devices.filter { it.hasSlot && it !== device }
                    if (holders.size >= account.maxDevices) freed = holders.minByOrNull { it.createdAt }?.also { it.hasSlot = false }
                    device.hasSlot = true
                }
                200 to buildJsonObject { put("freedDeviceId", freed?.id) }
            }
            "GET api/profile/2" -> 200 to buildJsonObject {
                val others = account.devices.filter { it.hasSlot && it !== device }
                put("activeDevices", JsonArray(others.map { deviceJson(it, device) }))
                put("maxDevices", account.maxDevices)
            }
            "GET api/sites/2" -> 200 to sitesJson(account.sites)
            "POST api/sites/2" -> {
                val added = body(ex)["domains"]!!.jsonArray.map { it.jsonPrimitive.content.trim().lowercase() }.distinct().map { domain ->
                    account.sites.firstOrNull { it.second == domain }
                        ?: (UUID.randomUUID().toString() to domain).also { account.sites += it }
                }
                200 to sitesJson(added)
            }
            "DELETE api/sites/3" -> {
                if (!account.sites.removeIf { it.first == path[2] }) return 404 to errorBody("No such site")
                200 to sitesJson(account.sites)
            }
            "GET api/country-ranges/3" -> {
                val zone = URLDecoder.decode(path[2], Charsets.UTF_8)
                200 to buildJsonObject {
                    put("zone", zone)
                    put("ranges", JsonArray(countryRanges[zone].orEmpty().map(::JsonPrimitive)))
                }
            }
            "GET api/tariff/2" -> 200 to buildJsonObject {
                put("type", "standard")
                put("active", true)
                put("endAt", account.createdAt.plus(30, ChronoUnit.DAYS).toString())
                put("lockAt", JsonNull)
                put("description", "Up to ${account.maxDevices} devices")
                put("label", "Standard")
            }
            "GET api/me/3" -> {
                if (path[2] != "ip") return 404 to errorBody("Not found")
                200 to buildJsonObject {
                    put("ip", ex.remoteAddress.address.hostAddress)
                    put("countryCode", countryCode)
                }
            }
            "GET api/mercure/3" -> {
                if (path[2] != "token") return 404 to errorBody("Not found")
                val token = randomToken()
                subscriberTokens[token] = account
                200 to buildJsonObject {
                    put("mercureUrl", baseUrl + HUB_PATH)
                    put("token", token)
                    put("topics", JsonArray(listOf(JsonPrimitive(account.topic))))
                }
            }
            else -> 404 to errorBody("Not found")
        }
    }

    /** The SSE stream of the push hub: every event of the subscribed topics as one `data:` line. */
    private fun subscribe(ex: HttpExchange) {
        val topics = query(ex)["match"].orEmpty().toSet()
        // A subscriber token here is only a random string looked up in subscriberTokens, with no
        // signature or claims checked, unlike a Mercure hub, which verifies a signed JWT whose
        // mercure.subscribe claim lists the topics the subscriber may receive.
        val account = synchronized(this) { subscriberTokens[ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")] }
            ?: return respond(ex, 401, errorBody("Unauthorized"))
        if (topics.isEmpty() || topics.any { it != account.topic }) return respond(ex, 403, errorBody("Topic not allowed"))
        val subscriber = Subscriber(topics)
        subscribers += subscriber
        try {
            ex.responseHeaders["Content-Type"] = "text/event-stream"
            ex.responseHeaders["Cache-Control"] = "no-cache"
            ex.sendResponseHeaders(200, 0)
            val out = ex.responseBody
            var event = ":"
            while (event != CLOSE) {
                out.write("$event\n\n".toByteArray())
                out.flush()
                event = subscriber.queue.poll(15, TimeUnit.SECONDS) ?: ":"
            }
        } catch (_: IOException) {
        } catch (_: InterruptedException) {
        } finally {
            subscribers -= subscriber
            ex.close()
        }
    }

    private fun push(account: Account, type: String, data: JsonElement) {
        val payload = buildJsonObject {
            put("type", type)
            put("data", data)
        }
        // Each update goes out as a bare data: line with no id: field, unlike a Mercure hub, which
        // gives every update an id that a reconnecting client can send back in Last-Event-ID to
        // resume the stream.
        subscribers.filter { account.topic in it.topics }.forEach { it.queue.add("data: $payload") }
    }

    private fun newAccount(): Account {
        var code: String
        do code = String(CharArray(16) { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }) while (code in accounts)
        return Account(code, maxDevices).also { account ->
            zones.forEach { account.fleet += Server(UUID.randomUUID().toString(), it) }
            accounts[code] = account
        }
    }

    /** Adds the device of a login or register body to [account] (or updates it) and opens a session. */
    private fun attach(account: Account, body: JsonObject): Session {
        val deviceId = body.string("deviceId")
        val device = account.devices.firstOrNull { it.deviceId == deviceId }
            ?: Device(UUID.randomUUID().toString(), deviceId, "", nextAddress()).also { account.devices += it }
        device.publicKey = body.string("publicKey")
        if (!device.hasSlot) device.hasSlot = account.devices.count { it.hasSlot } < account.maxDevices
        return Session(account, device)
    }

    /** New access and refresh tokens for [session]; [code] is added for a register answer. */
    private fun sessionJson(session: Session, code: String?): JsonObject {
        val token = randomToken()
        val refreshToken = randomToken()
        tokens[token] = session
        refreshTokens[refreshToken] = session
        return buildJsonObject {
            put("token", token)
            put("countryCode", countryCode)
            put("refresh_token", refreshToken)
            put("refresh_token_expiration", Instant.now().plus(30, ChronoUnit.DAYS).epochSecond)
            if (code != null) put("code", code)
        }
    }

    private fun serverJson(server: Server, device: Device) = buildJsonObject {
        put("id", server.id)
        put("zone", server.zone)
        put("endpoint", "$HOST:${server.socket.localPort}")
        put("ip", device.address)
        put("publicKey", server.publicKey)
        put("presharedKey", server.presharedKey)
        put("dns", "1.1.1.1")
        put("mtu", 1280)
        put("jc", 4)
        put("jmin", 40)
        put("jmax", 70)
        put("s1", server.s1)
        put("s2", server.s2)
        put("s3", 0)
        put("s4", 0)
        server.headers.forEachIndexed { i, h -> put("h${i + 1}", h.toString()) }
    }

    private fun deviceJson(device: Device, current: Device?) = buildJsonObject {
        put("id", device.id)
        put("deviceId", device.deviceId)
        put("name", device.name)
        put("createdAt", device.createdAt.toString())
        put("isCurrent", device === current)
        put("locale", device.locale)
        put("appVersion", device.appVersion)
        put("platform", device.platform)
    }

    private fun sitesJson(sites: List<Pair<String, String>>) = buildJsonObject {
        put("sites", JsonArray(sites.map { (id, domain) -> buildJsonObject { put("id", id); put("domain", domain) } }))
    }

    private fun nextAddress() = addressCount++.let { "10.64.${it / 250}.${it % 250 + 2}" }

    private fun account(code: String) = accounts[normalize(code)] ?: error("No account with code $code")

    private fun server(id: String) = accounts.values.firstNotNullOfOrNull { a -> a.fleet.firstOrNull { it.id == id }?.let { a to it } }
        ?: error("No server $id")

    private fun respond(ex: HttpExchange, status: Int, body: JsonElement) {
        val bytes = body.toString().toByteArray()
        ex.responseHeaders["Content-Type"] = "application/json"
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private companion object {
        const val HOST = "127.0.0.1"
        const val HUB_PATH = "/.well-known/mercure"
        const val CLOSE = "close"
        const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val random = SecureRandom()

        fun randomKey(): String = Base64.getEncoder().encodeToString(ByteArray(32).also(random::nextBytes))

        fun randomToken(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(24).also(random::nextBytes))

        /** Access codes are typed as XXXX-XXXX-XXXX-XXXX; only the letters and digits count. */
        fun normalize(code: String) = code.uppercase().filter { it.isLetterOrDigit() }

        fun errorBody(text: String) = buildJsonObject { put("error", text) }

        fun body(ex: HttpExchange) = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject

        fun JsonObject.string(key: String) = getValue(key).jsonPrimitive.content

        fun query(ex: HttpExchange): Map<String, List<String>> = ex.requestURI.rawQuery.orEmpty().split("&")
            .filter { it.isNotEmpty() }
            .map { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("=", ""), Charsets.UTF_8) }
            .groupBy({ it.first }, { it.second })
    }
}
