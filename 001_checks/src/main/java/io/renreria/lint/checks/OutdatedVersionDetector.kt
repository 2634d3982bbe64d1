/*
 * Flags Gradle dependency declarations of the io.renreria sdk artifact whose version differs from
 * the latest version in Maven metadata. Lint calls checkDslPropertyAssignment for each DSL
 * property. It filters by configuration and artifact, extracts the declared version, fetches the
 * latest version over HTTP and reports a warning on the value. The fetch runs again for every
 * matching assignment.
 */
package io.renreria.lint.checks

import com.android.tools.lint.detector.api.Category
import com.android.tools.lint.detector.api.Detector
import com.android.tools.lint.detector.api.GradleContext
import com.android.tools.lint.detector.api.Implementation
import com.android.tools.lint.detector.api.Issue
import com.android.tools.lint.detector.api.Scope
import com.android.tools.lint.detector.api.Severity

import java.net.HttpURLConnection
import java.net.URL

class OutdatedVersionDetector : Detector(), Detector.GradleScanner {
    companion object {
        /**
         * Registered through CustomIssueRegistry; GRADLE_SCOPE makes lint run this detector on
         * Gradle build files.
         */
        val ISSUE: Issue = Issue.create(
            id = "OutdatedVersion",
            briefDescription = "Outdated Version",
            explanation = "The version of 'io.renreria' is outdated. Using an old version may lead to unstable behavior. Please update to the latest version for improved stability and compatibility.",
            category = Category.CORRECTNESS,
            priority = 6,
            severity = Severity.WARNING,
            implementation = Implementation(
                OutdatedVersionDetector::class.java,
                Scope.GRADLE_SCOPE
            )
        )
    }

    override fun checkDslPropertyAssignment(
        context: GradleContext,
        property: String,
        value: String,
        parent: String,
        parentParent: String?,
        propertyCookie: Any,
        valueCookie: Any,
        statementCookie: Any
    ) {
        // Names must match exactly, so configurations such as testImplementation are not checked.
        if (property !in listOf("implementation", "api", "compile", "compileOnly")) {
            return
        }

        if (!value.contains("io.renreria:sdk")) {
            return
        }

        // For 'io.renreria:sdk:1.4.2' group 1 is 1.4.2; for 1.4.2-beta the capture stops at the
        // hyphen and yields 1.4.2.
        val versionPattern = ".*io\\.renreria:sdk:([0-9.]+).*".toRegex()
        val matchResult = versionPattern.find(value)
        val currentVersion = matchResult?.groups?.get(1)?.value
        // Runs only after both filters pass, so unrelated lines cause no network request.
        val latestVersion = getLatestVersionFromMavenCentral()

        // Plain string comparison: a version the pattern can't read (e.g. "+": null) or one newer than <latest> also
        // triggers the warning.
        if (latestVersion != null && currentVersion != latestVersion) {
            val message =
                "The version of 'io.renreria' is outdated. Using an old version may lead to unstable behavior. Please update to the latest version $latestVersion for improved stability and compatibility."
            // The message goes to the lint client log as well as to the report.
            context.client.log(null, message)
            // valueCookie places the warning on the dependency string rather than on the
            // configuration name.
            val location = context.getLocation(valueCookie)
            context.report(ISSUE, location, message)
        }
    }

    // Reads the <latest> entry from the artifact's Maven metadata; null if the request or parsing fails.
    private fun getLatestVersionFromMavenCentral(): String? {
        // When set, the renreria.metadata.url system property replaces the default metadata
        // address.
        val url = URL(System.getProperty("renreria.metadata.url", "https://repo1.maven.org/maven2/io/renreria/sdk/maven-metadata.xml"))
        val connection = url.openConnection() as HttpURLConnection

        return try {
            connection.inputStream.bufferedReader().use { reader ->
                val metadataContent = reader.readText()
                // Given <latest>2.1.0</latest> this yields 2.1.0; only the first match is used.
                val versionPattern = "<latest>([0-9.]+)</latest>".toRegex()
                val matchResult = versionPattern.find(metadataContent)
                matchResult?.groups?.get(1)?.value
            }
        } catch (_: Exception) {
            null
        } finally {
            // Runs on success and on failure, so the connection is released either way.
            connection.disconnect()
        }
    }
}
