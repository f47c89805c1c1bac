/*
 * Tests the crash reporter end to end by pointing its DSN at an in-process HTTP server that
 * gunzips each request body into a queue. Each test initializes the reporter, clears the queue,
 * triggers capture calls, then polls the queue and checks the envelope text for expected JSON
 * fragments. The queue lives in the companion object, so one server feeds every test and clearing
 * it keeps leftovers out of later checks.
 */
package org.nortador.common.crashreporter

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.zip.GZIPInputStream
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertFalse
import kotlin.test.assertNotNull

class CrashReporterTest {
  companion object {
    private val envelopes = LinkedBlockingQueue<String>()

    init {
      // Port 0 lets the system pick a free port, which is read back below to build the DSN.
      val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
      server.createContext("/") {
        // Each request body is gunzipped before decoding, so a body that is not gzip-compressed
        // would throw here.
        envelopes.add(GZIPInputStream(it.requestBody).readBytes().decodeToString())
        // A length of -1 sends the 200 status with no response body.
        it.sendResponseHeaders(200, -1)
        it.close()
      }
      server.start()
      System.setProperty("sentry.dsn", "http://key@127.0.0.1:${server.address.port}/1")
    }
  }

  private val reporter = CrashReporter.getInstance()

  @BeforeTest
  fun initialize() {
    reporter.initialize("2.1.0", "test") { CrashReporter.Region.US }
    // The queue is cleared after initialize, so nothing sent during setup or by an earlier test is
    // taken for this test's event.
    envelopes.clear()
  }

  private fun assertSent(vararg parts: String): String {
    // Waits up to 10 seconds, because the event may arrive after the capture call returns; a null
    // result fails the test.
    val envelope = assertNotNull(envelopes.poll(10, TimeUnit.SECONDS))
    parts.forEach { assertContains(envelope, it) }
    return envelope
  }

  @Test
  fun initializeSetsReleaseEnvironmentAndOsTags() {
    reporter.captureException(RuntimeException())
    val os = System.getProperty("os.name")
    val version = System.getProperty("os.version")
    assertSent("\"release\":\"2.1.0\"", "\"environment\":\"test\"", "\"OS\":\"$os\"", "\"OS version\":\"$version\"")
  }

  @Test
  fun propertyUserAndBreadcrumbAreOnLaterEvents() {
    reporter.addProperty("plan", "free")
    reporter.updateUserInfo("device-7")
    reporter.leaveBreadcrumb("opened settings")
    reporter.captureException(RuntimeException())
    assertSent("\"plan\":\"free\"", "\"user\":{\"id\":\"device-7\"}", "\"message\":\"opened settings\"")
  }

  @Test
  fun captureExceptionSendsItsMessage() {
    reporter.captureException(IllegalStateException("settings file missing"))
    assertSent("\"value\":\"settings file missing\"")
  }

  @Test
  fun fatalCarriesDumpAndTagsForThatEventOnly() {
    reporter.captureFatalWithThreadDump("main hung", "\"main\" WAITING", mapOf("screen" to "home"))
    // The dump text follows a newline, as the attachment payload sits on its own line after its
    // item header.
    assertSent("\"level\":\"fatal\"", "\"formatted\":\"main hung\"", "\"filename\":\"thread-dump.txt\"",
      "\n\"main\" WAITING", "\"screen\":\"home\"")
    reporter.captureException(RuntimeException())
    // The next event must lack "screen", showing the extra tags applied to the fatal event only.
    assertFalse(assertSent().contains("\"screen\""))
  }
}
