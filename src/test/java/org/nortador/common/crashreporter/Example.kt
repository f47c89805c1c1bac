/*
 * Shows the call order: initialize once with release, environment and a region supplier, add a
 * property, user and breadcrumb, then send an ordinary and a fatal event.
 */
package org.nortador.common.crashreporter

fun main() {
  val reporter = CrashReporter.getInstance()
  reporter.initialize("1.0.0", "example") { CrashReporter.Region.EU }
  reporter.addProperty("plan", "free")
  reporter.updateUserInfo("device-42")
  reporter.leaveBreadcrumb("opened settings")
  reporter.captureException(IllegalStateException("settings file missing"))
  reporter.captureFatalWithThreadDump("main thread hung", "\"main\" WAITING", mapOf("screen" to "settings"))
}
