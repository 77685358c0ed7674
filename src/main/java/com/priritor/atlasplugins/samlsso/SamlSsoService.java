package com.priritor.atlasplugins.samlsso;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SSO component shared by the servlets. Subclasses add the host application's login and
 * logout redirect rules.
 */
public abstract class SamlSsoService {

    private static final Logger logger = LoggerFactory.getLogger(SamlSsoService.class);

    /**
     * Path of the SSO servlet: users start there, and the IdP posts its response back there.
     */
    public static final String SSO_SERVLET_PATH = "/plugins/servlet/samlsso";

    /**
     * Protected so subclasses can read the redirect settings for their login and logout rules.
     */
    protected final PluginConfiguration pluginConfiguration;
    private final ApplicationProperties applicationProperties;
    private final AuthenticatorHook authenticatorHook;
    private SAMLProcessor samlProcessor;

    /**
     * Makes the SAMLProcessor. A failure is logged and leaves the service uninitialized.
     */
    public SamlSsoService(PluginConfiguration pluginConfiguration, ApplicationProperties applicationProperties,
            TransactionTemplate transactionTemplate, EventPublisher eventPublisher, CrowdService crowdService,
            CrowdDirectoryService crowdDirectoryService, AuthenticatorHook authenticatorHook,
            ClusterNotificator clusterNotificator) {
        this.pluginConfiguration = pluginConfiguration;
        this.applicationProperties = applicationProperties;
        this.authenticatorHook = authenticatorHook;
        try {
            // The consumer URL is fixed here from the current base URL; the processor keeps that
            // string, so a later change of the base URL does not reach it.
            samlProcessor = new SAMLProcessor(pluginConfiguration.getIdpConfigurations(), getConsumerUrl());
        } catch (SAMLProcessorException e) {
            // Not rethrown, so the service is still built; samlProcessor stays null, and callers
            // must check isInitialized before using getSamlProcessor.
            logger.error("Creating the SAML processor failed", e);
        }
    }

    /**
     * @return the login page's path below the base URL, with a query string begun.
     */
    public abstract String getLoginPageUrl();

    /**
     * @return the URL to send a login request to, or null to leave it alone.
     */
    public abstract String getRedirectUrlForLogin(HttpServletRequest request);

    /**
     * @return the URL to send a logout request to, or null to leave it alone.
     */
    public abstract String getRedirectUrlForLogout(HttpServletRequest request);

    public String getAbsoluteBaseUrl() {
        return applicationProperties.getBaseUrl();
    }

    public String getSSOUrl() {
        // For a base URL B this gives B/plugins/servlet/samlsso.
        return getAbsoluteBaseUrl() + SSO_SERVLET_PATH;
    }

    /**
     * The IdP posts its response back to the SSO servlet itself.
     */
    public String getConsumerUrl() {
        return getSSOUrl();
    }

    public String getLogoutUrl() {
        return pluginConfiguration.getLogoutUrl();
    }

    public AuthenticatorHook getAuthenticatorHook() {
        return authenticatorHook;
    }

    public SAMLProcessor getSamlProcessor() {
        return samlProcessor;
    }

    /**
     * False only when the SAMLProcessor constructor failed; it is set nowhere else, so this never
     * changes for the instance.
     */
    public boolean isInitialized() {
        return samlProcessor != null;
    }

}
