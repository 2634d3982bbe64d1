/*
 * Registers the outdated-version check with lint and names the vendor that publishes it, so lint
 * can load and attribute the issue.
 */
package io.renreria.lint.checks

import com.android.tools.lint.client.api.IssueRegistry
import com.android.tools.lint.client.api.Vendor

class CustomIssueRegistry : IssueRegistry() {
    override val issues = listOf(OutdatedVersionDetector.ISSUE)

    override val vendor = Vendor(
        vendorName = "Renreria",
        identifier = "io.renreria",
        contact = "support@sdk-vendor.example"
    )
}
