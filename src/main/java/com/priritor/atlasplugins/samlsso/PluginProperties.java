package com.priritor.atlasplugins.samlsso;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Properties of the plugin build, read once from the samlsso.properties resource.
 */
public class PluginProperties {

    private static final Logger logger = LoggerFactory.getLogger(PluginProperties.class);

    private static final Properties properties = new Properties();

    static {
        try (InputStream in = PluginProperties.class.getResourceAsStream("/samlsso.properties")) {
            properties.load(in);
        } catch (IOException e) {
            // A read failure is only logged, so the class still loads and get then returns null
            // for every key.
            logger.error("Reading samlsso.properties failed", e);
        }
    }

    /**
     * @return the property's value, or null when it is not set.
     */
    public static String get(String key) {
        return properties.getProperty(key);
    }

}
