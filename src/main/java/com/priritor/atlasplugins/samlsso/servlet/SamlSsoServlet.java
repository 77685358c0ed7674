/*
 * Servlet for both legs of SAML single sign-on. A request without SAMLResponse chooses an IdP from
 * the idp parameter, the "selectedidp" cookie, the selection page or the default IdP 1, then sends
 * the browser to that IdP by redirect or by an auto-submitting POST form. A request carrying
 * SAMLResponse is checked by the SAMLProcessor, the user is authorised through the authenticator
 * hook, and the browser goes to the RelayState target, limited to relative paths, the default URL
 * or the same host. Initialization and licence are checked before either path.
 */
package com.priritor.atlasplugins.samlsso.servlet;

import com.atlassian.templaterenderer.TemplateRenderer;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;
import com.priritor.atlasplugins.samlsso.LicenseChecker;
import com.priritor.atlasplugins.samlsso.SamlSsoService;
import com.priritor.atlasplugins.samlsso.configuration.IdpConfiguration;
import com.priritor.atlasplugins.samlsso.configuration.PluginConfiguration;
import com.priritor.samlprocessor.SAMLProcessor;
import com.priritor.samlprocessor.SAMLProcessorException;
import com.priritor.samlprocessor.SAMLResponseContent;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SamlSsoServlet extends BasicServlet {

    private static final Logger logger = LoggerFactory.getLogger(SamlSsoServlet.class);

    private final LicenseChecker licenseChecker;

    /**
     * Remembers the last chosen IdP id; the selection page deletes it and a successful explicit
     * choice sets it.
     */
    public static final String IDP_COOKIE_NAME = "selectedidp";

    private static final long serialVersionUID = 1L;


    public SamlSsoServlet(SamlSsoService samlSsoService, PluginConfiguration pluginConfiguration, LicenseChecker licenseChecker,
            TemplateRenderer renderer) {
        super(samlSsoService, pluginConfiguration, renderer);
        this.licenseChecker = licenseChecker;
    }

    @Override
    public void processRequest(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        // Only used for the debug log; an authenticated request still goes through the full flow.
        boolean alreadyAuthenticated = "success".equals(req.getAttribute("os_authstatus"));
        if (logger.isDebugEnabled()) {
            if (alreadyAuthenticated){
                logger.debug("Request is already authenticated");
            }else{
                logger.debug("Request is NOT authenticated");
            }
        }

        if (!samlSsoService.isInitialized()) {
            logger.error("SAMLSsoComponent is not initialized!");
            sendError(resp, null, "SAMLSsoComponent is not initialized. Check logs for details.",null);
            return;
        }
        
        LicenseChecker.LicenseCheckResult lc = licenseChecker.checkLicense();
        if(!lc.isLicensed()){
            sendError(resp, null, lc.getMessage(),null);
            return;
        }

        String defaultRedirectUrl = pluginConfiguration.getDefaultRedirectUrl();
        String baseUrl = samlSsoService.getAbsoluteBaseUrl();
        
        SAMLProcessor samlProcessor = samlSsoService.getSamlProcessor();


        String samlResponse = req.getParameter("SAMLResponse");
        if (samlResponse == null) {
            // No SAMLResponse, so the user comes from the client and has to be sent to the IdP
            logger.debug("We have no SAML Response, so this request comes from the Client");

            String originalUrl = req.getParameter("redirectTo");
            // The literal text "null" counts as missing, as produced when a null destination is
            // concatenated into the SSO URL.
            if (originalUrl == null || originalUrl.equals("null")) {
                logger.debug("No original URL in request, using "+defaultRedirectUrl);
                originalUrl = defaultRedirectUrl;

            }
            logger.debug("Original url is {}", originalUrl);
            
            if(req.getParameter("selectidp") != null) {
                logger.debug("selectidp parameter is present, rendering selection page");
                // Passing 1 marks IdP 1 as preselected on the page, if an IdP with that id is
                // configured.
                sendIdpConfigurationPage(resp, originalUrl, 1);
                return;
            }
            
            // 0 means no choice; an explicit idp=0 therefore behaves like no parameter.
            int idpid = 0;
            int idpidFromCookie = 0;
            String idpIdString = req.getParameter("idp");
            if(idpIdString != null) {
                try {
                    // Any integer is accepted, including negative ones; only non-numeric text ends
                    // in the error page.
                    idpid = Integer.parseInt(idpIdString);
                    Cookie idpCookie = new Cookie(IDP_COOKIE_NAME, idpIdString);
                    idpCookie.setMaxAge(24*60*60);
                } catch (NumberFormatException e) {
                    logger.error("IDP id {} is invalid", idpIdString);
                    sendError(resp, null, "IDP id "+idpIdString + " is invalid",e);
                    return;
                }
            }else {
                // check if a cookie was set
                Cookie[] cookies = req.getCookies();
                if (cookies != null) {
                    // Only the first cookie with the IdP name is read; an unparsable value falls
                    // back to 0.
                    for (int i = 0; i < cookies.length; i++) {
                        if (cookies[i].getName().equals(IDP_COOKIE_NAME)) {
                            if(cookies[i].getValue() != null) {
                                try {
                                    idpidFromCookie = Integer.parseInt(cookies[i].getValue());
                                    logger.debug("Found idp {} in cookie", idpidFromCookie);
                                } catch (NumberFormatException e) {
                                    logger.warn("Cookie value {} is not parseable, setting id to 0.",cookies[i].getValue());
                                    idpidFromCookie = 0;
                                }
                            }
                            break;
                        }
                    }
                }
            }
            
            if(idpid == 0) {
                // With selection enabled the page is shown with the cookie's IdP preselected; with
                // it disabled the cookie value is ignored and IdP 1 is used.
                if(pluginConfiguration.isEnableIdPSelection()) {
                    sendIdpConfigurationPage(resp, originalUrl, idpidFromCookie);
                    return;
                }else{
                    logger.debug("IdP selection page is disabled, using IdP 1");
                    idpid = 1;
                }
            }else {
                Cookie newCookie = new Cookie(IDP_COOKIE_NAME, String.valueOf(idpid));
                // Only an explicit idp parameter refreshes the cookie, for three days.
                newCookie.setMaxAge(3 * 24 * 60 * 60); 
                resp.addCookie(newCookie);
            }
            
            
            String issuerUrl = req.getParameter("issuer");
            // An empty issuer is passed on as null, the same as no parameter.
            if(issuerUrl != null && issuerUrl.isEmpty()) {
                issuerUrl = null;
            }
            
            try {
                if (pluginConfiguration.isRedirectWithPOST()) {
                    logger.debug("redirectWithPOST is active, rendering the auto-submitting form to redirect to the IdP:");
                    String redirectForm = samlProcessor.buildPOSTtoIdPFormHtml(originalUrl, idpid, issuerUrl);
                    logger.debug(redirectForm);
                    resp.setContentType("text/html;charset=utf-8");
                    PrintWriter out=resp.getWriter();
                    out.write(redirectForm);
                    out.close();
                } else {
                    String samlRequest = samlProcessor.buildRedirectToIdPurl(req, originalUrl, idpid, issuerUrl);
                    logger.debug("Redirecting to: " + samlRequest);
                    resp.sendRedirect(samlRequest);
                }
            } catch (SAMLProcessorException e) {
                logger.error("SAML Processor threw exception", e);
                sendError(resp, null, "Processing saml failed: " + e.getMessage(),null);
                return;
            }

        } else {
            // We have a SAMLResponse, so the IdP has sent the user back
            logger.debug("We have a SAML Response, so this request comes from the IdP");

            try {
                SAMLResponseContent responseContent = samlProcessor.processSAMLResponseMessage(samlResponse);

                // A failed response ends with HTTP 401 and no redirect.
                if (!responseContent.isSuccess()) {
                    // We have a problem
                    resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "SAML Authentication failed.");
                } else {
                    // We have a valid SAMLResponse
                    String userid = responseContent.getUserid();

                    // we need to keep the RelayState parameter when going forwards
                    String originalUrl = req.getParameter("RelayState");
                    logger.debug("RelayState parameter is "+originalUrl);
                    if (originalUrl == null || originalUrl.length() == 0) {
                        originalUrl = defaultRedirectUrl;
                        logger.warn("No original URL found in the request, redirecting to "+originalUrl);
                    }
                    String fullRedirectUrl;
                    if(originalUrl.startsWith("/")) {
                        fullRedirectUrl = baseUrl + originalUrl;
                    }else if(originalUrl.equals(defaultRedirectUrl) || isSameHost(originalUrl, req, baseUrl)){
                        fullRedirectUrl = originalUrl;
                    }else{
                        logger.warn("RelayState {} points to another host, redirecting to {}", originalUrl, defaultRedirectUrl);
                        fullRedirectUrl = defaultRedirectUrl.startsWith("/") ? baseUrl + defaultRedirectUrl : defaultRedirectUrl;
                    }
                    
                    try {
                        logger.debug("Trying to authorize user " + userid);
                        boolean result = false;

                        // A false result means the user id was not accepted, and the error page
                        // shows that id.
                        result = samlSsoService.getAuthenticatorHook().authoriseUserAndEstablishSession(req, resp, userid);

                        if (result) {
                            logger.debug("Redirecting to "+fullRedirectUrl);
                            resp.sendRedirect(fullRedirectUrl);

                        } else {
                            // Unknown userId
                            sendError(resp, userid, null,null);
                        }

                    } catch (AuthenticatorHookException e) {
                        
                        String message = e.getMessage();
                        // Without its own message, the cause's class name and message are shown
                        // instead.
                        if(message == null) {
                            message = e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
                        }
                        
                        logger.error("Authenticating user failed: ", e);
                        sendError(resp, null, message,null);
                    }
                }
            }catch (SAMLProcessorException e) {
                logger.error("SAML Processor threw exception", e);
                sendError(resp, null, "Processing saml failed: " + e.getMessage(), null);
                return;
            }
        }
    }

    
    /**
     * Treats a URL with neither scheme nor authority as relative and accepts it. A URL with a host
     * must use http or https and match the request's server name or the host of baseUrl. For
     * example "//other/x" has an authority but no scheme and is rejected, and unparsable URLs are
     * rejected too.
     */
    private static boolean isSameHost(String url, HttpServletRequest req, String baseUrl) {
        try {
            URI target = new URI(url);
            String scheme = target.getScheme();
            if (scheme == null && target.getRawAuthority() == null) {
                return true;
            }
            String host = target.getHost();
            if (host == null || scheme == null
                    || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
                return false;
            }
            if (host.equalsIgnoreCase(req.getServerName())) {
                return true;
            }
            String baseHost = baseUrl == null ? null : new URI(baseUrl).getHost();
            return host.equalsIgnoreCase(baseHost);
        } catch (URISyntaxException e) {
            return false;
        }
    }

    /**
     * Renders the configured IdP selection template with one link per IdP, each pointing back to
     * this servlet with its idp id and the encoded target. The IdP whose id equals idpFromCookie
     * fills the selected* values; 0 or an unknown id leaves them null and idpSelected false.
     */
    protected void sendIdpConfigurationPage(HttpServletResponse resp, String originalUrl,int idpFromCookie)
            throws ServletException, IOException {

        // clear last selected idp to show the user all options
        Cookie cookie = new Cookie(IDP_COOKIE_NAME, "");
        cookie.setMaxAge(0); // delete cookie
        resp.addCookie(cookie);

        String fragment = pluginConfiguration.getIdpSelectionPageTemplate();

        Map<String, Object> ctx = new HashMap<String, Object>();
        // Appending with '&' relies on getLoginPageUrl already containing a query string.
        final String loginurl = samlSsoService.getAbsoluteBaseUrl() + samlSsoService.getLoginPageUrl() + "&os_destination=" + URLEncoder.encode(originalUrl, "UTF-8");
        ctx.put("loginurl", loginurl);
        ctx.put("ssourl", samlSsoService.getSSOUrl());
        
        String idpUrlFromCookie=null;
        String nameFromCookie = null;
        String descriptionFromCookie = null;
        
        List<IdpConfiguration> idps = new ArrayList<IdpConfiguration>();
        for(IdpConfiguration configured : pluginConfiguration.getIdpConfigurations()) {
            // The SSO URL is set on a copy for this render, so the shared configuration and
            // concurrent renders with other redirect targets are left untouched.
            IdpConfiguration current = configured.clone();
            idps.add(current);
            String idpurl = samlSsoService.getConsumerUrl() + "?idp=" + current.getId() + "&redirectTo=" + URLEncoder.encode(originalUrl, "UTF-8");
            current.setSsoUrl(idpurl);
            // Ids are compared by int value, so a null IdP id would throw here.
            if(current.getId().intValue() == idpFromCookie) {
                idpUrlFromCookie = idpurl;
                nameFromCookie = current.getName();
                descriptionFromCookie = current.getDescription();
            }
        }
        
        ctx.put("idps", idps);
        ctx.put("selectedUrl", idpUrlFromCookie);
        ctx.put("selectedName", nameFromCookie);
        ctx.put("selectedDescription", descriptionFromCookie);
        ctx.put("idpSelected", idpUrlFromCookie != null);
        logger.debug("Last selected idp is {}", nameFromCookie);
        

       
        resp.setContentType("text/html;charset=utf-8");
        String result = renderer.renderFragment(fragment, ctx);
        // The renderer escapes '&' in the links, and only the redirectTo separator is turned back
        // into a plain '&'.
        result = result.replace("&amp;redirectTo=", "&redirectTo=");
        resp.getWriter().write(result);
    }

    
}
