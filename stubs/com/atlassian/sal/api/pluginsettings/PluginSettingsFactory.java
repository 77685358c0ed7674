package com.atlassian.sal.api.pluginsettings;

/**
 * Stand-in for the host's settings factory: hands out one shared global PluginSettings.
 */
public class PluginSettingsFactory {

    private final PluginSettings globalSettings = new PluginSettings();

    public PluginSettings createGlobalSettings() {
        return globalSettings;
    }

}
