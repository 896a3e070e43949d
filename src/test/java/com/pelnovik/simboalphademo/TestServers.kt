package com.pelnovik.simboalphademo

import android.os.Looper
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import okio.ByteString
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

/** The test web API, the speech server, the microphone, and a wait for work posted to the main looper. */
object TestServers {
    private val PASS = "changeit".toCharArray()

    /** HTTPS on 127.0.0.1:443, where the test hosts file sends www.demo-service.example. */
    fun webApi(): MockWebServer {
        val keyStore = KeyStore.getInstance("PKCS12")
        TestServers::class.java.getResourceAsStream("/demo-service.p12").use { keyStore.load(it, PASS) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
        kmf.init(keyStore, PASS)
        val ssl = SSLContext.getInstance("TLS")
        ssl.init(kmf.keyManagers, null, null)
        return MockWebServer().apply {
            useHttps(ssl.socketFactory, false)
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    fun idleUntil(what: String, done: () -> Boolean) {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
        fail("timed out waiting for $what")
    }

    /** Runs what reaches the main looper in the next second. */
    fun settle() = repeat(20) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(50)
    }

    /** A microphone of real-time silence: each 20 ms read takes about 20 ms. */
    fun silentMicrophone() = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            Thread.sleep(20)
            audioData.fill(0, offset, offset + size)
            return size
        }
    })
}

/** MockWebServer's WebSocket as the speech server: it records what the helper sends. */
class SpeechServer : WebSocketListener() {
    val server = MockWebServer()
    val texts = LinkedBlockingQueue<String>()
    val frames = LinkedBlockingQueue<ByteString>()
    /** The socket of each frame, in the order the frames came. */
    val frameSockets = LinkedBlockingQueue<WebSocket>()
    private val sockets = LinkedBlockingQueue<WebSocket>()
    val url: String get() = server.url("/speech").toString().replaceFirst("http", "ws")

    /** Answers the next connections with a WebSocket upgrade. */
    fun accept(connections: Int = 1) = repeat(connections) {
        server.enqueue(MockResponse().withWebSocketUpgrade(this))
    }

    /** The next connection's socket, once the server has opened it. */
    fun awaitSocket(): WebSocket = sockets.poll(5, TimeUnit.SECONDS)!!

    fun nextText(): String = texts.poll(5, TimeUnit.SECONDS)!!

    override fun onOpen(webSocket: WebSocket, response: Response) { sockets.add(webSocket) }
    override fun onMessage(webSocket: WebSocket, text: String) { texts.add(text) }
    override fun onMessage(webSocket: WebSocket, bytes: ByteString) { frameSockets.add(webSocket); frames.add(bytes) }
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
}
