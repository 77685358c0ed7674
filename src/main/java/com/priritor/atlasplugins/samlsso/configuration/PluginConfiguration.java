/*
 * Loads the plugin's settings once, in the constructor, from the global plugin settings and
 * exposes them through getters backed by one ConfigurationData. Stored JSON is preferred. When it
 * is absent or can't be parsed, the legacy settings are migrated instead, and defaults are filled
 * in afterwards on either path. Settings stored later are not seen by an existing instance,
 * because nothing reads them again.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The plugin's configuration, loaded once from the global plugin settings.
 */
public class PluginConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(PluginConfiguration.class);

    public static final String CONFIGURATION_KEY = "com.priritor.atlasplugins.samlsso:configuration";

    private final ConfigurationData configurationData;

    /**
     * Reads the ConfigurationData stored as JSON. Where none is stored, or it can't be read, the
     * legacy keys are migrated into a new one. Defaults are added in both cases.
     */
    public PluginConfiguration(PluginSettingsFactory pluginSettingsFactory) {
        // Global settings are shared by the whole application rather than scoped to a project.
        PluginSettings pluginSettings = pluginSettingsFactory.createGlobalSettings();
        String json = (String) pluginSettings.get(CONFIGURATION_KEY);
        ConfigurationData data = null;
        if (json != null) {
            try {
                // Jackson maps the JSON onto ConfigurationData. A parse failure is only logged and
                // leaves data null, so the migration below runs in its place.
                data = new ObjectMapper().readValue(json, ConfigurationData.class);
            } catch (IOException e) {
                logger.error("Reading the stored configuration failed, migrating the legacy settings", e);
            }
        }
        if (data == null) {
            // Migration starts from an empty ConfigurationData, so only values found under the
            // legacy keys are set before defaults are added.
            data = new ConfigurationMigrator().migrate(pluginSettings, new ConfigurationData());
        }
        // Defaults are added after both paths, so stored JSON with missing fields gets them filled
        // in the same way as migrated data.
        new ConfigurationDefaultSetter().addDefaults(data);
        configurationData = data;
    }

    public String getDefaultRedirectUrl() {
        return configurationData.defaultRedirectUrl;
    }

    public boolean isRedirectWithPOST() {
        return configurationData.redirectWithPOST;
    }

    public boolean isEnableIdPSelection() {
        return configurationData.enableIdPSelection;
    }

    public boolean isRedirectDashboardUrl() {
        return configurationData.redirectDashboardUrl;
    }

    /**
     * This returns the configuration's own list and not a copy, so whoever receives it sees the
     * same objects SAMLProcessor validates against.
     */
    public List<IdpConfiguration> getIdpConfigurations() {
        return configurationData.idpConfigurations;
    }

    public String getIdpSelectionPageTemplate() {
        return configurationData.idpSelectionPageTemplate;
    }

    public String getErrorPageTemplate() {
        return configurationData.errorPageTemplate;
    }

    public String getLogoutUrl() {
        return configurationData.logoutUrl;
    }

    /**
     * @return the non-SSO destinations, given comma or newline separated; empty when unset.
     */
    public List<String> getNonSsoDestinationsList() {
        // Empty and blank entries are dropped after trimming. For example, " /a , ,/b" gives
        // ["/a", "/b"], and a null setting gives an empty list, never null.
        List<String> destinations = new ArrayList<>();
        String value = ConfigurationData.newLinesToSeparators(configurationData.nonSsoDestinations);
        if (value != null) {
            for (String destination : value.split(",")) {
                String trimmed = destination.trim();
                if (!trimmed.isEmpty()) {
                    destinations.add(trimmed);
                }
            }
        }
        return destinations;
    }

}
