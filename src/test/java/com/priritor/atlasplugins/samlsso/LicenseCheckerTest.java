/*
 * Tests how LicenseChecker.checkLicense turns the plugin license held by the license manager,
 * together with a license string stored in the global settings, into a result with licensed,
 * evaluation and warning flags and a message. JUnit creates a new instance for each test, so each
 * starts with no license and empty settings. Within a test, the state changes between calls show
 * how the result follows each input.
 */
package com.priritor.atlasplugins.samlsso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;

import org.junit.Test;

public class LicenseCheckerTest {

    private final PluginLicenseManager licenseManager = new PluginLicenseManager();
    private final PluginSettingsFactory settingsFactory = new PluginSettingsFactory();
    private final LicenseChecker checker = new LicenseChecker(licenseManager, new LicenseHandler("SERVER-1"),
        settingsFactory);

    @Test
    public void withoutAtlassianLicenseTheOwnLicenseDecides() {
        // With no plugin license and no stored string, the result is unlicensed and carries the
        // no-license message.
        LicenseChecker.LicenseCheckResult result = checker.checkLicense();
        assertFalse(result.isLicensed());
        assertEquals("License error: no Resolution license installed", result.getMessage());

        // Once a string is stored under the licenseString key, the checker validates that string
        // instead, and an arbitrary value fails the signature check.
        settingsFactory.createGlobalSettings().put("com.priritor.atlasplugins.samlsso:licenseString", "forged");
        result = checker.checkLicense();
        assertFalse(result.isLicensed());
        assertEquals("License error: License signature is invalid", result.getMessage());
    }

    @Test
    public void fullAndEvaluationLicensesAreLicensed() {
        // A license with no error counts as licensed. Setting the second argument to true turns on
        // the evaluation flag and its message.
        licenseManager.setLicense(new PluginLicense(null, false));
        LicenseChecker.LicenseCheckResult result = checker.checkLicense();
        assertTrue(result.isLicensed());
        assertFalse(result.isEvaluation());

        licenseManager.setLicense(new PluginLicense(null, true));
        result = checker.checkLicense();
        assertTrue(result.isLicensed());
        assertTrue(result.isEvaluation());
        assertEquals("Atlassian evaluation license found", result.getMessage());
    }

    @Test
    public void onlyVersionMismatchIsTolerated() {
        // A version mismatch still counts as licensed, but is flagged as a warning.
        licenseManager.setLicense(new PluginLicense(LicenseError.VERSION_MISMATCH, false));
        LicenseChecker.LicenseCheckResult result = checker.checkLicense();
        assertTrue(result.isLicensed());
        assertTrue(result.isWarning());

        // Any other error, such as expiry, is reported with the same message as having no license
        // at all.
        licenseManager.setLicense(new PluginLicense(LicenseError.EXPIRED, false));
        result = checker.checkLicense();
        assertFalse(result.isLicensed());
        assertEquals("License error: no Resolution license installed", result.getMessage());
    }

}
