package com.pelnovik.simboalphademo

import android.os.Looper
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** The test web API and a wait for work that other threads post to the main looper. */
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
}
