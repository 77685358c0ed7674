/*
 * Tests how CertificateCheckingResource.checkCertificate answers PEM input. A decodable
 * certificate gives status 200 with its subject in the entity, undecodable text gives 400 with a
 * decoding error, and blank input gives 400 with "No certificate set".
 */
package com.priritor.atlasplugins.samlsso.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import javax.ws.rs.core.Response;

import org.junit.Test;

public class CertificateCheckingResourceTest {

    private final CertificateCheckingResource resource = new CertificateCheckingResource();

    @Test
    public void goodCertificateIsShown() throws Exception {
        // The PEM path is relative, so the test has to run with the project root as its working
        // directory.
        Response response = resource.checkCertificate(new String(Files.readAllBytes(Paths.get("stubs/idp/idp-cert.pem"))));
        assertEquals(200, response.getStatus());
        assertTrue(response.getEntity().toString().contains("CN=IdP stand-in"));
    }

    @Test
    public void garbageAndNothingAreBadRequests() {
        Response response = resource.checkCertificate("garbage");
        assertEquals(400, response.getStatus());
        assertTrue(response.getEntity().toString().startsWith("Decoding certificate failed"));

        // A whitespace-only string counts as no certificate at all, rather than as an undecodable
        // one.
        response = resource.checkCertificate(" ");
        assertEquals(400, response.getStatus());
        assertEquals("No certificate set", response.getEntity());
    }

}
