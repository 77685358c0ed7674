/*
 * Turns an IdP-asserted user id into a JIRA login. It looks the user up through Crowd and, when
 * the user is found, stores the user in the HTTP session under the key the host's authenticator
 * reads, then clears the logged-out marker. An unknown user yields false with no change to the
 * session, while any runtime failure becomes an AuthenticatorHookException.
 */
package com.priritor.atlasplugins.samlsso.jira;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.priritor.atlasplugins.samlsso.AuthenticatorHook;
import com.priritor.atlasplugins.samlsso.AuthenticatorHookException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs a JIRA user in the way JIRA's own login does: through the session attributes that JIRA's
 * authenticator reads.
 */
public class JIRAAuthenticatorHook implements AuthenticatorHook {

    private static final Logger logger = LoggerFactory.getLogger(JIRAAuthenticatorHook.class);

    public static final String LOGGED_IN_KEY = "seraph_defaultauthenticator_user";
    public static final String LOGGED_OUT_KEY = "seraph_defaultauthenticator_logged_out_user";

    private final CrowdService crowdService;

    public JIRAAuthenticatorHook(CrowdService crowdService) {
        this.crowdService = crowdService;
    }

    /**
     * An unknown user gives false and leaves the session alone.
     */
    @Override
    public boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
            String userid) throws AuthenticatorHookException {
        try {
            // A null result from Crowd means the user does not exist. It is reported as false
            // rather than as an exception, so callers can tell an unknown user apart from a
            // failure.
            User user = crowdService.getUser(userid);
            if (user == null) {
                logger.warn("User {} is unknown", userid);
                return false;
            }
            // Passing true creates a session when the request has none yet, so the attributes
            // below always have a session to land in.
            HttpSession session = request.getSession(true);
            session.setAttribute(LOGGED_IN_KEY, user);
            // This clears any logged-out marker left in the same session by an earlier logout, so
            // that only the logged-in attribute remains.
            session.removeAttribute(LOGGED_OUT_KEY);
            logger.debug("User {} is logged in", user.getName());
            return true;
        } catch (RuntimeException e) {
            throw new AuthenticatorHookException("Establishing a session for " + userid + " failed", e);
        }
    }

}
