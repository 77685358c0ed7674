/*
 * REST endpoint that takes a certificate as plain text in a PUT body and answers 200 with a
 * readable description of the first decoded certificate, or 400 with the reason. CertificateCheck
 * is used only to detect blank input; the text is then decoded again here.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.security.cert.X509Certificate;
import java.util.Collection;

import javax.ws.rs.Consumes;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.opensaml.xml.security.x509.X509Util;

/**
 * Rest Ressource for CheckingCertificate.
 */
@Path("/checkCertificate")
public class CertificateCheckingResource {

    @PUT
    @Consumes(MediaType.TEXT_PLAIN)
    @Produces(MediaType.TEXT_PLAIN)
    public Response checkCertificate(String base64Encoded) {

        // The no-cache control is attached to both 400 responses, while the 200 response is built
        // without it.
        Response response;
        CacheControl cacheControl = new CacheControl();
        cacheControl.setNoCache(true);

        CertificateCheck check = new CertificateCheck(base64Encoded);

        if (!check.isCertSet()) {
            response = Response.status(Status.BAD_REQUEST).entity("No certificate set").cacheControl(
                cacheControl).build();
        } else {

            // Any decoding exception, including the one caused by an empty decoded collection,
            // becomes a 400 carrying the exception message.
            try {
                Collection<X509Certificate> certs =
                    X509Util.decodeCertificate(base64Encoded.getBytes());
                String message = certs.iterator().next().toString();
                response = Response.ok(message).build();
            } catch (Exception e) {
                String message = "Decoding certificate failed: " + e.getMessage();
                response = Response.status(Status.BAD_REQUEST).entity(message).cacheControl(cacheControl).build();
            }

        }

        return response;
    }
}
