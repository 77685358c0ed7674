/*
 * Fills gaps in a loaded configuration in place: each IdP entry gets a default RelayState
 * parameter name, and the redirect URL and the three page templates get built-in defaults when
 * they are null or blank. Values that are already set are never overwritten, so a second call
 * changes nothing. The templates use Velocity-style markup and expect whoever renders them to
 * supply variables such as $loginurl, $ssourl, $message, $idps and $webResourceManager.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds defaults to server side retrieved Configuration Data, if a value is
 * missing.
 * 
 * Defaults are useful for
 * 
 * <ul>
 * <li>templates that can be changed, but also be restored,
 * <li>
 * new parameters that were missing in the (old) persisted configuration.
 * </ul>
 * 
 */
public class ConfigurationDefaultSetter {

    private static final Logger logger = LoggerFactory.getLogger(ConfigurationDefaultSetter.class);

    /**
     * A null IdP list is skipped, but configurationData itself must not be null. A value made only
     * of spaces counts as missing, so "  " is replaced by "/".
     */
    public void addDefaults(ConfigurationData configurationData) {
        if (configurationData.idpConfigurations != null) {
            for (IdpConfiguration idpConfig : configurationData.idpConfigurations) {
                this.addDefaults(idpConfig);
            }
        }

        if (configurationData.defaultRedirectUrl == null || configurationData.defaultRedirectUrl.trim()
            .isEmpty()) {
            // The default redirect target is the root path "/".
            configurationData.defaultRedirectUrl = "/";
        }

        if (configurationData.loggedOutPageTemplate == null || configurationData.loggedOutPageTemplate
            .trim().isEmpty()) {
            logger.info("Setting loggedOutPageTempate to default");
            // Logged-out page that links back to the password login through $loginurl and to
            // single sign on through $ssourl, wrapped in the general layout through the decorator
            // meta tag.
            configurationData.loggedOutPageTemplate = "<html>\n <head>\n"
                    + "  <title>You are logged out now</title>\n"
                    + "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
                    + "  <meta name=\"decorator\" content=\"atl.general\">\n"
                    + " </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n"
                    + "  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\">"
                    + "<div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n"
                    + "     <div class=\"form-body\">\n     <div class=\"aui-message info\"><span class=\"aui-icon icon-info\"></span>"
                    + "<p class=\"title\">\n      <strong>You are logged out now</strong></p>\n"
                    + "      <p>\n       <a href=\"$loginurl\">Login again with username and password</a>\n"
                    + "      </p>\n      <p>\n       <a href=\"$ssourl\">Login again with Single Sign On</a>  \n"
                    + "      </p>\n     </div>\n    </div>\n   </section>\n  </div>\n"
                    + " </div>\n</section>\n</body>\n</html>";
        }

        if (configurationData.errorPageTemplate == null || configurationData.errorPageTemplate.trim()
            .isEmpty()) {
            logger.info("Setting errorPageTempate to default");
            // Error page where the unauthorized-user block appears only when $userid is set and
            // the message block only when $message is set. The stack trace sits in a collapsed
            // expander shown only when $stacktrace is set.
            configurationData.errorPageTemplate = "<html>\n <head>\n  <title>SAML Single Sign On failed</title>\n"
                    + "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
                    + "  <meta name=\"decorator\" content=\"atl.general\">\n"
                    + " </head>\n  <body class=\"aui-page-focused aui-page-medium\" >\n"
                    + "   <div class=\"aui-page-panel\">\n    <div class=\"aui-page-panel-inner\">\n"
                    + "     <section class=\"aui-page-panel-content\">\n"
                    + "      <h1>SAML Single Sign On failed</h1>\n"
                    + "      <div>Please contact your administrator or log in at the <a href=\"$loginurl\">login page</a>."
                    + "</div>\n      #if($userid)\n       <div class=\"aui-message error\">$userid could not be authorized. "
                    + "This userid is unknown or the user does not have sufficient permissions.</div>\n      #end\n      #if($message)\n"
                    + "       <div class=\"aui-message error\">$message</div>\n      #end\n"
                    + "      #if($stacktrace)\n      <a id=\"show-stacktrace-trigger\" data-replace-text=\"Hide Stack Trace\" class=\"aui-expander-trigger button\" aria-controls=\"stacktrace\">Show Stack Trace</a>\n      <div class=\"aui-expander-content\" id=\"stacktrace\">$stacktrace</div>\n      #end\n"
                    + "     </section>\n    </div>\n   </div>\n </body>\n</html>";
        }

        if (configurationData.idpSelectionPageTemplate == null || configurationData.idpSelectionPageTemplate
            .trim().isEmpty()) {
            logger.info("Setting idpSelectionPageTemplate to default");
            // IdP selection page. When $idpSelected is set, a script goes to $selectedUrl after
            // 3000 ms unless the user clicks anywhere first, which clears the timer. Every entry
            // of $idps is listed with its ssoUrl link, name and description, followed by the
            // password login link.
            configurationData.idpSelectionPageTemplate = "<html>\n <head>\n"
                    + "  <title>Select Identity Provider</title>\n"
                    + "  $webResourceManager.requireResource(\"$pluginproperties.pluginkey:resources\")\n"
                    + "  <meta name=\"decorator\" content=\"atl.general\">\n"
                    + " </head>\n <body class=\"aui-layout aui-theme-default page-type-message\" >\n"
                    + "  <section id=\"content\" role=\"main\">\n   <div class=\"aui-page-panel\">"
                    + "<div class=\"aui-page-panel-inner\">\n    <section class=\"aui-page-panel-content\">\n"
                    + "     <div class=\"form-body\">\n     <h1>What kind of user are you?</h1>\n"
                    + "     #if($idpSelected)\n      <p>Select or wait 3 seconds to use $selectedName"
                    + " <span class=\"aui-icon aui-icon-wait\"></span></p>\n"
                    + "        <script>\n          var timeout = setTimeout(\"location.href = '$selectedUrl';\", 3000);\n"
                    + "          window.onclick= function () { clearTimeout(timeout); } \n"
                    + "        </script>\n      #end\n      #foreach($idp in $idps)\n      <p>\n        <a href=\"$idp.ssoUrl\">$idp.name</a>"
                    + " $idp.description\n      </p>\n      #end\n      <p>\n       <a href=\"$loginurl\">Login with username and password"
                    + "</a>\n      </p>\n     </div>\n   </section>\n  </div>\n"
                    + " </div>\n</section>\n</body>\n</html>";
        }
    }

    /**
     * Fills only the RelayState parameter name, through its setter, and also replaces a name made
     * only of whitespace; other IdP values are left as they are.
     */
    public void addDefaults(IdpConfiguration idpConfig) {

        if (idpConfig.getRelayStateParameterName() == null || idpConfig.getRelayStateParameterName().trim()
            .isEmpty()) {
            logger.debug("Setting RelayState parameter name to default {}", "RelayState");
            idpConfig.setRelayStateParameterName("RelayState");
        }

    }

}
