/*
 * Copies legacy flat plugin settings into a ConfigurationData object, filling the first IdP entry
 * and several global fields, and returns the same object after changing it in place. migrate keeps
 * the settings in a field, so has and get only work after migrate has set it. Each legacy key is
 * read only when present. Boolean options are switched on by the key merely existing, and some
 * values are copied only when they differ from a built-in default text, so fields keep their prior
 * values otherwise.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import com.atlassian.sal.api.pluginsettings.PluginSettings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This migrates older configuration data to newer data structures
 *
 */
public class ConfigurationMigrator {

    public static final Logger logger = LoggerFactory.getLogger(ConfigurationMigrator.class);
    /**
     * Name given to the migrated IdP only when it has no name yet.
     */
    public static final String DEFAULT_IDPNAME = "IDP"; 
    
    /**
     * Replaced on every migrate call and read by has and get, which would fail before the first
     * call.
     */
    private PluginSettings pluginSettings;
    
    public ConfigurationData migrate(PluginSettings pluginSettings, ConfigurationData configData) {
        this.pluginSettings = pluginSettings;
        logger.info("Migrating Configuration...");
        
        
        IdpConfiguration idpConfig;
        // An empty list gets a new IdP with id 1, the id the servlet falls back to when IdP
        // selection is off. Otherwise only the first entry is reused and any present legacy key
        // overwrites its fields; later entries are left as they are.
        if(configData.idpConfigurations.isEmpty() ) {
            logger.info("Creating new IdP configuration");
            idpConfig = new IdpConfiguration();
            idpConfig.setId(1);
            configData.idpConfigurations.add(idpConfig);
        }else{
            logger.warn("There is already a Idp Configuration. This is not expected. Data will be overwritten.");
            idpConfig = configData.idpConfigurations.get(0);
        }
        
        // An existing name is kept; only a null name gets the default.
        if(idpConfig.getName() == null) {
            logger.info("Setting IdP name {}", DEFAULT_IDPNAME);
            idpConfig.setName(DEFAULT_IDPNAME);
        }
         
        if(has("idpUrl")) {
            String idpUrl = get("idpUrl");
            logger.info("Setting first IdP URL to {}", idpUrl);
            idpConfig.setUrl(idpUrl);
        }
        
        if(has("relayStateParameterName")) {
            String rl = get("relayStateParameterName");
            // The value is always copied when present; the default "RelayState" only skips the log
            // line.
            if(!rl.equals("RelayState")) {
                logger.info("Setting default RelayState parameter name to {}", rl);
            }
            idpConfig.setRelayStateParameterName(rl);
        }
        
        if(has("useridTransformationRegex")) {
            String regex = get("useridTransformationRegex");
            logger.info("Setting useridTransformationRegex to {}", regex);
            idpConfig.setUseridTransformationRegex(regex);
        }
        
        if(has("useridTransformationReplacement")) {
            String repl = get("useridTransformationReplacement");
            logger.info("Setting useridTransformationReplacement to {}", repl);
            idpConfig.setUseridTransformationReplacement(repl);
        }
        
        // Presence alone sets the flag, so a stored "false" still enables it, and a missing key
        // never clears a flag already true. Legacy key names differ from field names, for example
        // setLoginUrl sets overrideLoginUrl.
        if(has("setLoginUrl")) {
            logger.info("Enabling login URL overide");
            configData.overrideLoginUrl = true;
        }
        
        if(has("overrideLogOutURL")) {
            logger.info("Enabling logout URL overide");
            configData.overrideLogoutUrl = true;
        }
        
        if(has("redirectDashboardURL")) {
            logger.info("Enabling dashboard URL redirection");
            configData.redirectDashboardUrl = true;
        }
        
        if(has("enableUserForLogin")) {
            logger.info("Enabling login enablement for Service Desk users");
            configData.enableUserForLogin = true;
        }
        
        if(has("redirectWithPOST")) {
            logger.info("Enabling redirect with POST");
            configData.redirectWithPOST = true;
        }

        if(has("omitRequestedAuthnContext")) {
            logger.info("Enabling omitRequestedAuthnContext");
            idpConfig.setOmitRequestedAuthnContext(true);
        }
        
        if(has("logoutUrl")) {
            String logoutUrl = get("logoutUrl");
            // A value equal to the plugin's own logout servlet path is not copied, so
            // configData.logoutUrl keeps whatever it held before.
            if(!logoutUrl.equals("/plugins/servlet/samlsso/logout")) {
                logger.info("Setting logout URL to {}", logoutUrl);
                configData.logoutUrl = logoutUrl;
            }
        }
        
        if(has("defaultRedirectUrl")){
            String url = get("defaultRedirectUrl");
            // Unlike logoutUrl, this value is copied even when it is "/"; only the log is skipped.
            if(!url.equals("/")) {
                logger.info("Setting default redirect URL to {}", url);
            }
            configData.defaultRedirectUrl = url;
        }
        
        if(has("groupsToAddUserTo")){
            String groups = get("groupsToAddUserTo");
            logger.info("Setting groups to {}", groups);
            configData.groupsToAddUserTo = groups;
        }

        if(has("nonSsoUserAgents")){
            String agt = get("nonSsoUserAgents");
            // A value equal to this default is dropped, leaving the field unchanged.
            if(!agt.equals("Jakarta Commons-HttpClient")) {
                logger.info("Setting nonsso-useragents to {}", agt);
                configData.nonSsoUserAgents = agt;
            }
            
        }
        
        if(has("nonSsoDestinations")){
            String destinations = get("nonSsoDestinations");
            // The default compared here is URL-encoded, matching how JIRASamlSsoService compares
            // these entries against an encoded destination.
            if(!destinations.equals("%2Fplugins%2Fservlet%2Fapplinks,applicationlinks")) {
                logger.info("Setting nonsso-destinations to {}", destinations);
                configData.nonSsoDestinations = destinations;
            }
        }
        
        
        if(has("licenseString")){
            String licenseString = get("licenseString");
            // The license value itself is kept out of the log.
            logger.info("Setting license");
            configData.licenseString = licenseString;
        }
        
        if(has("errorPageTemplate")){
            String tpl = get("errorPageTemplate");
            // The stored template is copied only when it differs from this inline default text; a
            // template equal to it leaves the field unchanged.
            if(!tpl.equals("<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n     <section class=\"aui-page-panel-content\">\n      <h1>SAML Single Sign On failed</h1>\n      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>.</div>\n      #if($userid)\n       <div class=\"aui-message error\">$userid could not be authorized. This userid is unknown or the user does not have sufficient permissions.</div>\n      #end\n      #if($message)\n       <div class=\"aui-message error\">$message</div>\n      #end\n      #if($stacktrace)\n      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n      #end\n     </section>\n    </div>\n   </div>\n </body>\n</html>")) {
                logger.info("Setting error page template to {}", tpl);
                configData.errorPageTemplate = tpl;
            }
        }
        
        if(has("loggedOutPageTemplate")){
            String tpl = get("loggedOutPageTemplate");
            // Same rule as the error page: only a changed template is copied.
            if(!tpl.equals("<html>\n <head>\n  <title>You are logged out now</title>\n  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n  <meta name=\"decorator\" content=\"atl.general\">\n </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\"><div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span><p class=\"title\">\n      <strong>You are logged out now</strong></p>\n      <p>\n       <a href=\"$loginurl\">Login again with username and password</a>\n      </p>\n      <p>\n       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n      </p>\n     </div>\n    </div>\n   </section>\n  </div>\n </div>\n</section>\n</body>\n</html>")) {
                logger.info("Setting logged out page template to {}", tpl);
                configData.loggedOutPageTemplate = tpl;
            }
        }
        
        // This key takes precedence; when both keys are stored, the value under
        // base64encodedCertificate is the one used.
        if(has("base64encodedCertificate")) {
            String cert = get("base64encodedCertificate");
            logger.info("Setting cetificate to {}", cert);
            idpConfig.setCertificate(cert);
        }
        
        // Fallback key, used only when the preferred certificate key is absent.
        if(!has("base64encodedCertificate") && has("base64encodedIdPCertificate") ) {
            String cert = get("base64encodedIdPCertificate");
            logger.info("Setting cetificate from key base64encodedIdPCertificate to {}", cert);
            idpConfig.setCertificate(cert);
        }
        
        return configData;
    }

    /**
     * Every legacy key is stored under the "com.priritor.atlasplugins.samlsso:" prefix. A stored
     * null counts as absent.
     */
    private boolean has(String key) {
        return pluginSettings.get("com.priritor.atlasplugins.samlsso:" + key) != null;
    }

    /**
     * The cast throws ClassCastException if a non-String value is stored under the key.
     */
    private String get(String key) {
        return (String) pluginSettings.get("com.priritor.atlasplugins.samlsso:" + key);
    }

}
