package com.atlassian.upm.api.license;

import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

/**
 * Stand-in for the Marketplace licence service. It answers unpaid: no licence is installed until
 * a test's own call sets one.
 */
public class PluginLicenseManager {

    private PluginLicense license;

    public Option<PluginLicense> getLicense() {
        return license == null ? Option.<PluginLicense>none() : Option.some(license);
    }

    public void setLicense(PluginLicense license) {
        this.license = license;
    }

}
