/*
 * Decodes a certificate string once in the constructor and keeps the outcome for the getters:
 * whether a value was given, whether it decoded, and readable text that is either the first
 * decoded certificate's toString or the failure message.
 */
package com.priritor.atlasplugins.samlsso.configuration;

import java.security.cert.X509Certificate;
import java.util.Collection;

import org.opensaml.xml.security.x509.X509Util;

public class CertificateCheck {

    private String base64encocedCertificate;
    private boolean valid = false;
    private boolean certSet = false;
    private String readable = "not checked";

    /**
     * Blank input (null or whitespace only) returns early with certSet and valid both false. Any
     * exception during decoding, including the one from next() on an empty decoded collection,
     * leaves valid false and puts the exception message into readable.
     */
    public CertificateCheck(String base64encocedCertificate) {

        this.base64encocedCertificate = base64encocedCertificate;

        if (base64encocedCertificate == null || base64encocedCertificate.trim().isEmpty()) {
            readable = "no certificate";
            certSet = false;
            return;
        } else {
            certSet = true;
        }

        try {
            Collection<X509Certificate> certs =
                X509Util.decodeCertificate(base64encocedCertificate.getBytes());
            readable = certs.iterator().next().toString();
            valid = true;
        } catch (Exception e) {
            readable = "Decoding certificate failed: " + e.getMessage();
            valid = false;
        }
    }

    public String getBase64encocedCertificate() {
        return base64encocedCertificate;
    }

    public boolean isValid() {
        return valid;
    }

    public String getReadable() {
        return readable;
    }

    public boolean isCertSet() {
        return certSet;
    }

}
