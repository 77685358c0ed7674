/*
 * Jira-specific SamlSsoService that supplies the login page URL and decides, from the request's
 * servlet path, whether a login or logout request is sent to single sign-on. For the login page it
 * returns the SSO URL with an encoded redirectTo target, unless the referer or the destination
 * says otherwise; for the dashboard it does so only when dashboard redirection is enabled. A null
 * result is returned whenever no redirect applies.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdDirectoryService;
import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.cluster.ClusterNotificator;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JIRASamlSsoService extends SamlSsoService {

    private static final Logger logger = LoggerFactory.getLogger(JIRASamlSsoService.class);
    
    public JIRASamlSsoService(PluginConfiguration pluginConfiguration,
            ApplicationProperties applicationProperties, TransactionTemplate transactionTemplate,
            EventPublisher eventPublisher, CrowdService crowdService,
            CrowdDirectoryService crowdDirectoryService, AuthenticatorHook authenticatorHook,
            ClusterNotificator clusterNotificator) {
        super(pluginConfiguration, applicationProperties, transactionTemplate, eventPublisher,
                crowdService, crowdDirectoryService, authenticatorHook, clusterNotificator);
    }

    @Override
    public String getLoginPageUrl() {
        // The query string already starts with '?', which SamlSsoServlet relies on when it appends
        // "&os_destination=" to this URL.
        return "/login.jsp?nosso";
    }

    @Override
    public String getRedirectUrlForLogin(HttpServletRequest request) {
        
        String servletPath = request.getServletPath();
        
        String scheme = request.getScheme();  
        String server = request.getServerName();
        String contextPath = request.getContextPath();
        int port = request.getLocalPort();
        
        String portNumber = "";
        if (scheme.equalsIgnoreCase("https") && port != 443) {
            portNumber =  ":"+String.valueOf(port);
        } else if (scheme.equalsIgnoreCase("http") && port != 80) {
            portNumber =  ":"+String.valueOf(port);
        }

        String hostUrlPart = scheme + "://"+server + portNumber + contextPath;
        
        if(servletPath.equals("/login.jsp")) {
            String referer = request.getHeader("referer");
            // Coming from a login page means the user chose the normal login, so no SSO redirect
            // happens.
            if(referer != null && referer.contains("login.jsp")) {
                logger.debug("Referer {} contains login.jsp, not redirecting", referer);
                return null;
            }
            
            String destination = request.getParameter("os_destination");
            // Without a destination the plain SSO URL is used, and the servlet then falls back to
            // the default redirect URL.
            if(destination == null) {
                return getSSOUrl();
            }
            
            try {
                // The absolute destination is encoded as a whole, so the non-SSO entries below are
                // matched against encoded text such as "%2Fplugins%2Fservlet%2Fapplinks".
                destination = URLEncoder.encode(hostUrlPart + "/" + destination,"UTF-8");
                logger.debug("Re-encoded destination is {}", destination);
            } catch (UnsupportedEncodingException e) {
                logger.error("URLencoding failed:",e);
            }
            
            for(String nonSsoDestination: pluginConfiguration.getNonSsoDestinationsList()) {
                // Plain substring match: any entry occurring anywhere in the encoded destination
                // suppresses the redirect.
                if(destination.contains(nonSsoDestination)) {
                    logger.debug("Not redirecting, this is a non-sso link url: {}",destination);
                    return null;
                }
            }
            
            logger.debug("Returning Relay State URL {}", destination);
            return getSSOUrl() + "?redirectTo=" +destination;
        }else if(servletPath.equals("/secure/Dashboard.jspa") && pluginConfiguration.isRedirectDashboardUrl()) {
            String completeDestination = null;
                try {
                    completeDestination = URLEncoder.encode(hostUrlPart + "/secure/Dashboard.jspa","UTF-8");
                } catch (UnsupportedEncodingException e) {
                    logger.error("URLencoding failed:",e);
                }
                logger.debug("Returning Relay State URL {}", completeDestination);
                // If encoding failed, completeDestination is null and concatenates as the text
                // "null", which SamlSsoServlet treats like a missing redirectTo.
                return getSSOUrl() + "?redirectTo=" +completeDestination;
        }
        
        return null;
    }

    @Override
    public String getRedirectUrlForLogout(HttpServletRequest request) {
        String servletPath = request.getServletPath();
        // Only this exact logout path is redirected; every other path returns null.
        if(servletPath.equals("/secure/Logout!default.jspa") ){
            return getLogoutUrl();
        }else{
            return null;
        }
    }


}
