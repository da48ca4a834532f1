package com.branetia.app.testing

import java.io.File
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Files
import org.json.JSONArray
import org.json.JSONObject

/**
 * The stub server (stubs/server.py) for this JVM, started on first use and stopped at exit. Its
 * address becomes the `branetia.server` property the app reads (a preset port, as the pom sets,
 * is used). The state lives in system properties, so Robolectric's classloaders share one server.
 * Its site and update files are copies in a temp dir ([siteDir], [updatesDir]) that tests may change.
 */
object StubServer {
    val url: String = launch()
    val siteDir: File get() = File(System.getProperty("branetia.stub.site") ?: "stubs/site")
    val updatesDir: File get() = File(System.getProperty("branetia.stub.updates") ?: "stubs/updates")

    /** Starts the server when none runs yet (call it before any app class reads `branetia.server`). */
    fun start(): String = url

    private fun launch(): String = synchronized(System.getProperties()) {
        System.getProperty("branetia.stub.url")?.let { return it }
        val preset = System.getProperty("branetia.server")
        if (preset != null && answers(preset)) return preset.also { System.setProperty("branetia.stub.url", it) }
        val port = preset?.let { URL(it).port }?.takeIf { it > 0 } ?: ServerSocket(0).use { it.localPort }
        val tmp = Files.createTempDirectory("branetia-stub").toFile()
        val site = File(tmp, "site"); val updates = File(tmp, "updates")
        seed(site, updates)
        val log = File("target/stub-server.log").apply { parentFile.mkdirs() }
        val p = ProcessBuilder("python3", "stubs/server.py", "$port").redirectErrorStream(true).redirectOutput(log)
            .apply { environment() += mapOf("STUB_SITE_DIR" to site.path, "STUB_UPDATES_DIR" to updates.path) }.start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy(); tmp.deleteRecursively() })
        val url = "http://127.0.0.1:$port"
        val end = System.currentTimeMillis() + 15_000
        while (!answers(url)) {
            check(p.isAlive && System.currentTimeMillis() < end) { "stub server did not start: ${log.readText()}" }
            Thread.sleep(50)
        }
        System.setProperty("branetia.stub.site", site.path)
        System.setProperty("branetia.stub.updates", updates.path)
        System.setProperty("branetia.server", url)
        System.setProperty("branetia.stub.url", url)
        url
    }

    private fun seed(site: File, updates: File) {
        for ((from, to) in listOf(File("stubs/site") to site, File("stubs/updates") to updates)) {
            to.deleteRecursively()
            if (from.isDirectory) from.copyRecursively(to) else to.mkdirs()
        }
    }

    private fun answers(base: String) = runCatching { request("GET", "$base/_stub/ping").first == 200 }.getOrDefault(false)

    private fun request(method: String, url: String, body: String? = null): Pair<Int, String> {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = method
            c.connectTimeout = 2_000
            c.readTimeout = 30_000
            if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
            val text = (if (c.responseCode < 400) c.inputStream else c.errorStream)?.bufferedReader()?.use { it.readText() }
            return c.responseCode to text.orEmpty()
        } finally {
            c.disconnect()
        }
    }

    /** GET of [path] on the server ("/rest/v1/..."): the body text. */
    fun get(path: String): String = request("GET", url + path).second

    /** POST of [body] to [path]: the body text. */
    fun post(path: String, body: String = "{}"): String = request("POST", url + path, body).second

    /** Rows of a query on the backend's tables, [params] bound to its `?`s. */
    fun sql(query: String, vararg params: Any?): JSONArray =
        JSONArray(post("/_stub/sql", JSONObject().put("sql", query).put("params", JSONArray(params.toList())).toString()))

    /** The last sign-in code mailed to [email], or null. */
    fun code(email: String): String? =
        JSONObject(get("/_stub/mailbox?email=" + URLEncoder.encode(email, "UTF-8"))).optString("code").ifEmpty { null }
            ?.takeIf { it != "null" }

    /** Makes audio source [source] ("main" | "backup") answer 404, for [ids] or (none given) every song. */
    fun fail(source: String, vararg ids: String) { post("/_stub/fail?source=$source&ids=${ids.joinToString(",")}") }

    /** Every audio source answers again. */
    fun heal() { post("/_stub/heal") }

    /** Access tokens given from now on live [seconds]. */
    fun tokenLife(seconds: Int) { post("/_stub/config", """{"expires_in":$seconds}""") }

    /** Empties the backend, heals the sources, restores the site and update files. */
    fun reset() {
        post("/_stub/reset")
        if (System.getProperty("branetia.stub.site") != null) seed(siteDir, updatesDir)
    }
}
