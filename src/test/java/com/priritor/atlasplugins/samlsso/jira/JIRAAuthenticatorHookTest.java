/*
 * Checks that the hook logs a user into the HTTP session only when the user service knows the
 * name. A known user is stored under LOGGED_IN_KEY and LOGGED_OUT_KEY is removed.
 */
package com.priritor.atlasplugins.samlsso.jira;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;
import static org.mockito.Mockito.when;

import com.atlassian.crowd.embedded.api.CrowdService;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class JIRAAuthenticatorHookTest {

    private final CrowdService crowdService = new CrowdService();
    private final JIRAAuthenticatorHook hook = new JIRAAuthenticatorHook(crowdService);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    private final HttpSession session = mock(HttpSession.class);

    @Test
    public void knownUserIsLoggedIntoTheSession() throws Exception {
        crowdService.addUser("alice");
        // The hook is expected to ask for a session with create set to true, because an unstubbed
        // getSession call on the mock would return null.
        when(request.getSession(true)).thenReturn(session);

        assertTrue(hook.authoriseUserAndEstablishSession(request, null, "alice"));

        // The session attribute must be the very User object the stub holds for that name.
        verify(session).setAttribute(JIRAAuthenticatorHook.LOGGED_IN_KEY, crowdService.getUser("alice"));
        verify(session).removeAttribute(JIRAAuthenticatorHook.LOGGED_OUT_KEY);
    }

    @Test
    public void unknownUserIsRefused() throws Exception {
        assertFalse(hook.authoriseUserAndEstablishSession(request, null, "mallory"));
        // A refused user must not touch the request at all, so no session is created for an
        // unknown name.
        verifyNoInteractions(request);
    }

}
