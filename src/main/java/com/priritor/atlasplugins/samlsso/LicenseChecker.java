/*
 * Decides whether the plugin is licensed by combining two optional checks: the license held by the
 * Atlassian plugin license manager, and a license string stored in global plugin settings that is
 * verified for signature, feature, expiry and server id. Which checks run is fixed at construction
 * from two plugin properties, and the server id is also read once there. checkLicense is the entry
 * point; it calls the private Atlassian check and checkOwnLicense, then returns one
 * LicenseCheckResult whose flags tell callers whether use is licensed, an evaluation, or licensed
 * with a warning.
 */
package com.priritor.atlasplugins.samlsso;

import com.atlassian.sal.api.license.LicenseHandler;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.priritor.license.License;
import com.priritor.license.LicenseFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks license. Supports both, atlassian and our own funny license format.
 */
public class LicenseChecker {

    public static final Logger logger = LoggerFactory.getLogger(LicenseChecker.class);

    private final PluginLicenseManager pluginLicenseManager;
    private final PluginSettings pluginSettings;
    private final boolean atlassianLicense;
    private final boolean ownLicense;
    private final String serverId;

    /**
     * Reads the server id and both enablement properties once, so later property changes do not
     * affect an existing instance. A property enables its check only when its value equals "true"
     * ignoring case; null or any other value disables it, so "TRUE" enables and "yes" does not.
     */
    public LicenseChecker(PluginLicenseManager pluginLicenseManager,
            LicenseHandler licenseHandler,
            PluginSettingsFactory pluginSettingsFactory) {
        logger.debug("Constructing LicenseChecker");
        this.serverId = licenseHandler.getServerId();
        logger.debug("Server ID is ==> " + licenseHandler.getServerId());
        this.pluginLicenseManager = pluginLicenseManager;
        // checkLicense reads the stored license string from these global settings on every call,
        // so a newly saved string takes effect without building a new checker.
        pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String licenseProp = PluginProperties.get("licensingEnabled");
        String ownLicenseProp = PluginProperties.get("ownLicensing");
        if (licenseProp != null && licenseProp.equalsIgnoreCase("true")) {
            atlassianLicense = true;
            logger.info("Atlassian licensing is enabled.");
        } else {
            atlassianLicense = false;
            logger.info("Atlassian licensing is disabled.");
        }
        if (ownLicenseProp != null && ownLicenseProp.equalsIgnoreCase("true")) {
            ownLicense = true;
            logger.info("Resolution licensing is enabled.");
        } else {
            ownLicense = false;
            logger.info("Resolution licensing is disabled.");
        }
    }

    /**
     * @return whether our own license code is enabled.
     */
    public boolean isOwnLicense() {
        return ownLicense;
    }

    /**
     * @return whether atlassian license code is enabled.
     */
    public boolean isAtlassianLicense() {
        return atlassianLicense;
    }

    /**
     * @return serverId.
     */
    public String getServerId() {
        return serverId;
    }

    /**
     * Result of a license check.
     */
    public class LicenseCheckResult {

        /**
         * Set only by the constructors and never changed later; evaluation marks an Atlassian
         * trial license, and warning marks a result that is licensed but should be looked at.
         */
        private boolean licensed;
        private String message;
        private boolean evaluation;
        private boolean warning;

        /**
         * Short form for plain results, with both evaluation and warning false.
         */
        public LicenseCheckResult(boolean licensed, String message) {
            this(licensed, message, false, false);
        }

        public LicenseCheckResult(boolean licensed, String message, boolean evaluation, boolean warning) {
            this.licensed = licensed;
            this.message = message;
            this.evaluation = evaluation;
            this.warning = warning;
        }

        public boolean isLicensed() {
            return licensed;
        }

        public String getMessage() {
            return message;
        }

        public boolean isEvaluation() {
            return evaluation;
        }

        public boolean isWarning() {
            return warning;
        }

    }

    /**
     * Maps the license manager's license to a result, or to unlicensed when none is installed. The
     * error is checked before the evaluation flag, so an evaluation license reporting any error
     * other than a version mismatch comes back unlicensed.
     */
    private LicenseCheckResult checkAtlassianLicense() {
        if (pluginLicenseManager.getLicense().isDefined()) {
            PluginLicense license = pluginLicenseManager.getLicense().get();

            // first check whether the license reports an error
            if (license.getError().isDefined()) {
                LicenseError error = license.getError().get();
                // A version mismatch still counts as licensed, but with the warning flag set and
                // the error name in the message, so the plugin keeps working while the log asks
                // for a license check.
                if (error == LicenseError.VERSION_MISMATCH) {
                    logger.warn("================= License has a VERSION_MISMATCH =====================");
                    logger.warn("== It seems like this version has been built after your maintenance ==");
                    logger.warn("== expired, but in some cases, this is caused by an issue in the    ==");
                    logger.warn("== Atlassian license manager. The plugin will keep working, but     ==");
                    logger.warn("== you should check your license.                                   ==");
                    logger.warn("======================================================================");
                    return new LicenseCheckResult(true,
                        "Atlassian license error: " + license.getError().get().name(), false, true);
                } else {
                    return new LicenseCheckResult(false,
                        "Atlassian license error: " + license.getError().get().name());
                }
            }

            if (license.isEvaluation()) {
                return new LicenseCheckResult(true, "Atlassian evaluation license found", true, false);
            }

            return new LicenseCheckResult(true, "Valid Atlassian license found");
        }

        return new LicenseCheckResult(false, "License error: no Atlassian license installed");
    }

    /**
     * Checks a given license string, retrieved from global plugin settings.
     */
    public LicenseCheckResult checkOwnLicense(String licenseString) {
        // first check whether license is installed
        if (licenseString == null || licenseString.isEmpty()) {
            return new LicenseCheckResult(false, "License error: no Resolution license installed");
        }

        // check signature, feature, valid-until and host id
        License license = LicenseFactory.loadLicenseFromString(licenseString);
        // The checks run in a fixed order and the first failure decides the message, so a string
        // with a bad signature is reported as such even if it is also expired or for another host.
        if (!license.isSignatureValid()) {
            return new LicenseCheckResult(false, "License error: License signature is invalid");
        }

        // then if license contains the feature
        if (!license.isFeatureLicensed("samlsso")) {
            return new LicenseCheckResult(false,
                "License error: License does not contain the samlsso feature");
        }

        if (!license.isBeforeValidUntil()) {
            return new LicenseCheckResult(false, "License error: License is expired.");
        }

        // Compares against the server id captured at construction.
        if (!license.isValidForHost(serverId)) {
            return new LicenseCheckResult(false, "License error: Host id " + serverId
                    + " does not match license");
        }

        return new LicenseCheckResult(true, "Resolution license for Server ID " + serverId + " is valid");
    }

    /**
     * With neither check enabled every call reports licensed, and with only the own check enabled
     * the stored string decides. With the Atlassian check enabled, a non-evaluation Atlassian
     * license wins, and an evaluation license is replaced by a valid own license if there is one.
     * A failing Atlassian check falls back to the own check when it is enabled, and the own result
     * is then returned even if it also fails. Example: both checks enabled, an Atlassian
     * evaluation license and no stored string gives the evaluation result.
     */
    public LicenseCheckResult checkLicense() {
        if (!ownLicense && !atlassianLicense) {
            return new LicenseCheckResult(true, "License is not enforced");
        }

        if (atlassianLicense) {
            LicenseCheckResult atlassianResult = this.checkAtlassianLicense();
            if (atlassianResult.isLicensed()) {
                // If the atlassian license is only an evaluation license,
                // we check our own license first, which is to be preferred
                if (atlassianResult.isEvaluation() && ownLicense) {
                    // checkOwnLicense reports a null value as no license installed.
                    String licenseString = (String) pluginSettings
                        .get("com.priritor.atlasplugins.samlsso:licenseString");
                    LicenseCheckResult ownResult = checkOwnLicense(licenseString);
                    // An own license that fails here is dropped, and the Atlassian evaluation
                    // result is returned instead.
                    if (ownResult.isLicensed()) {
                        return ownResult;
                    }
                }
                return atlassianResult;
            } else {
                if (ownLicense) {
                    String licenseString = (String) pluginSettings
                        .get("com.priritor.atlasplugins.samlsso:licenseString");
                    LicenseCheckResult ownResult = checkOwnLicense(licenseString);
                    return ownResult;
                } else {
                    return atlassianResult;
                }
            }
        } else {
            String licenseString = (String) pluginSettings
                .get("com.priritor.atlasplugins.samlsso:licenseString");
            return checkOwnLicense(licenseString);
        }
    }

}
