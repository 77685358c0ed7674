package com.priritor.atlasplugins.samlsso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Logs a user, identified by the IdP, into the host application.
 */
public interface AuthenticatorHook {

    /**
     * @return true when the user is known and the session is established, false for an unknown
     *         user.
     */
    public boolean authoriseUserAndEstablishSession(HttpServletRequest request, HttpServletResponse response,
            String userid) throws AuthenticatorHookException;

}
