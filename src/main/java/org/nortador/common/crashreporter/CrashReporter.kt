/*
 * Wraps Sentry crash reporting behind one lazily created shared instance. initialize picks a DSN
 * from the region and sets release, environment and OS tags on Sentry's options. The other methods
 * pass tags, breadcrumbs, the device id, exceptions and fatal messages to Sentry's static API.
 */
package org.nortador.common.crashreporter

import io.sentry.Attachment
import io.sentry.Sentry
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import io.sentry.protocol.User

class CrashReporter {
  companion object {
    private var instance: CrashReporter? = null

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    @Synchronized
    fun getInstance(): CrashReporter {
      if (instance == null)
        instance = CrashReporter()
      return instance!!
    }

    private const val SENTRY_US_DSN =
      "https://SENTRY_US_PUBLIC_KEY@SENTRY_US_ORG_ID.ingest.sentry.io/SENTRY_US_PROJECT_ID"
    private const val SENTRY_EU_DSN =
      "https://SENTRY_EU_PUBLIC_KEY@SENTRY_EU_ORG_ID.ingest.de.sentry.io/SENTRY_EU_PROJECT_ID"

    private const val TAG_OS = "OS"
    private const val TAG_OS_VERSION = "OS version"
  }

  enum class Region {
    US,
    EU,
  }

  /**
   * The region supplier runs only when reporting is enabled, so it is never evaluated in local
   * mode.
   */
  fun initialize(appVersion: String, environment: String, region: () -> Region) {
    if (shouldEnableSentry())
      initializeSentry(environment, appVersion, region())
  }

  private fun initializeSentry(environment: String, appVersion: String, region: Region) {
    Sentry.init { options ->
      options.dsn = region.toDSN()
      // SENTRY_DSN or the sentry.dsn property, when set, replaces the region's DSN.
      options.isEnableExternalConfiguration = true
      // A rate of 1.0 samples every transaction.
      options.tracesSampleRate = 1.0
      options.release = appVersion
      options.environment = environment
      // Tags set on the options are attached to every event.
      options.setTag(TAG_OS, System.getProperty("os.name"))
      options.setTag(TAG_OS_VERSION, System.getProperty("os.version"))
      options.sendEventsUnchanged()
    }
  }

  fun addProperty(key: String, value: String) {
    // The tag goes on the global scope, so it applies to all later events.
    Sentry.configureScope { scope ->
      scope.setTag(key, value)
    }
  }

  fun leaveBreadcrumb(message: String) {
    Sentry.addBreadcrumb(message)
  }

  fun updateUserInfo(deviceId: String) {
    val user = User().apply {
      id = deviceId
    }

    Sentry.setUser(user)
  }

  fun captureException(throwable: Throwable) {
    Sentry.captureException(throwable)
  }

  fun captureFatalWithThreadDump(message: String, dump: String, tags: Map<String, String> = emptyMap()) {
    // Tags and the dump attachment apply to this event's scope only. The dump is encoded as UTF-8.
    Sentry.captureMessage(message, SentryLevel.FATAL) {
      it.addAttachment(Attachment.fromThreadDump(dump.toByteArray()))
      tags.entries.forEach { (k, v) ->
        it.setTag(k, v)
      }
    }
  }

  /**
   * The when covers both regions, so adding a Region value requires a DSN here.
   */
  private fun Region.toDSN() =
    when (this) {
      Region.US -> SENTRY_US_DSN
      Region.EU -> SENTRY_EU_DSN
    }

  private fun SentryOptions.sendEventsUnchanged() {
    // Events are sent unchanged with Sentry's default grouping
    this.setBeforeSend { event, _ ->
      event
    }
  }

  // Reporting is off when the nortador_localMode environment variable is "true"
  private fun shouldEnableSentry() =
    !System.getenv("nortador_localMode").toBoolean()

}
