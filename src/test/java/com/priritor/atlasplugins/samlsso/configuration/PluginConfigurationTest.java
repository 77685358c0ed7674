/*
 * Checks how PluginConfiguration reads the plug-in's global settings. A stored JSON configuration
 * is expected to be filled out with defaults, and single legacy keys are expected to be migrated
 * when no JSON is stored. The first test also shows that a legacy key stored beside the JSON is
 * not merged in.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class PluginConfigurationTest {

    /**
     * JUnit builds a new instance for each test method, so each test starts with an empty
     * in-memory store.
     */
    private final PluginSettingsFactory settingsFactory = new PluginSettingsFactory();

    private void put(String key, String value) {
        // Keys get the plug-in prefix and a colon, so idpUrl is stored as
        // com.priritor.atlasplugins.samlsso:idpUrl.
        settingsFactory.createGlobalSettings().put("com.priritor.atlasplugins.samlsso:" + key, value);
    }

    @Test
    public void storedConfigurationIsLoadedWithDefaults() {
        // The JSON holds an unknown key and an IdP with only id and name. Unknown keys are
        // therefore expected to be skipped, and missing IdP fields are expected to take defaults.
        put("configuration", "{\"redirectWithPOST\":true,\"nonSsoDestinations\":\"applinks\\n oauth,rest\","
                + "\"unknown\":1,\"idpConfigurations\":[{\"id\":2,\"name\":\"Second\"}]}");
        put("idpUrl", "http://legacy/idp");

        PluginConfiguration configuration = new PluginConfiguration(settingsFactory);

        assertTrue(configuration.isRedirectWithPOST());
        // The expected list shows the destinations split on both newline and comma, with the space
        // before oauth trimmed.
        assertEquals(Arrays.asList("applinks", "oauth", "rest"), configuration.getNonSsoDestinationsList());
        assertEquals(1, configuration.getIdpConfigurations().size());
        IdpConfiguration idp = configuration.getIdpConfigurations().get(0);
        assertEquals(Integer.valueOf(2), idp.getId());
        assertNull(idp.getUrl());
        assertEquals("RelayState", idp.getRelayStateParameterName());
        assertEquals("/", configuration.getDefaultRedirectUrl());
        assertNotNull(configuration.getErrorPageTemplate());
    }

    @Test
    public void legacySettingsAreMigrated() {
        put("idpUrl", "http://legacy/idp");
        put("base64encodedIdPCertificate", "CERT");
        // Stored as false, yet true is asserted below, so this legacy value is not expected to
        // carry over.
        put("redirectWithPOST", "false");
        put("logoutUrl", "/plugins/servlet/samlsso/logout");
        // Like the legacy logout URL, these encoded destinations are expected to be dropped: an
        // empty list and a null URL are asserted.
        put("nonSsoDestinations", "%2Fplugins%2Fservlet%2Fapplinks,applicationlinks");

        PluginConfiguration configuration = new PluginConfiguration(settingsFactory);

        IdpConfiguration idp = configuration.getIdpConfigurations().get(0);
        assertEquals(Integer.valueOf(1), idp.getId());
        assertEquals("IDP", idp.getName());
        assertEquals("http://legacy/idp", idp.getUrl());
        assertEquals("CERT", idp.getCertificate());
        assertEquals("RelayState", idp.getRelayStateParameterName());
        assertTrue(configuration.isRedirectWithPOST());
        assertNull(configuration.getLogoutUrl());
        assertEquals(Collections.emptyList(), configuration.getNonSsoDestinationsList());
        assertNotNull(configuration.getIdpSelectionPageTemplate());
    }

}
