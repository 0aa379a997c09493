// Stand-in for the native engine (libbisque.so), reached through stubs/native/bisque_jni.c; the
// engine itself is not rebuilt. It serves the extracted assets over HTTP on localhost:8080 (GET /
// gives index.html), answers the app's POSTs and records each event it receives, and records which
// MIDI device is bound. One server serves the process; a later start serves the newer assets folder.
package stubs

import android.media.midi.MidiDevice
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

object StandInEngine {
    private val posts = setOf("/midiNoteOn", "/midiNoteOff", "/physicalHidEvent")
    private var server: HttpServer? = null
    @Volatile var assetsDir: File? = null
        private set
    /** Each event as "<path> <body>", and "startDevice <id>" / "stopDevice" for MIDI. */
    val events = CopyOnWriteArrayList<String>()

    @JvmStatic @Synchronized
    fun start(filesDir: String, assetsDir: String) {
        if (server == null) {
            server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 8080), 0).apply {
                createContext("/") { exchange -> exchange.use { serve(it) } }
                start()
            }
        }
        this.assetsDir = File(assetsDir)
    }

    @JvmStatic fun startDevice(device: MidiDevice) = record("startDevice ${device.info.id}")

    @JvmStatic fun stopDevice() = record("stopDevice")

    private fun record(event: String) {
        events += event
        println("stand-in engine: $event")
    }

    private fun serve(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "POST" && path in posts) {
            record("$path ${exchange.requestBody.readBytes().decodeToString()}")
            exchange.sendResponseHeaders(200, -1)
            return
        }
        val file = File(assetsDir, if (path == "/") "index.html" else path.removePrefix("/"))
        if (exchange.requestMethod != "GET" || !file.isFile) {
            exchange.sendResponseHeaders(404, -1)
            return
        }
        val bytes = file.readBytes()
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
