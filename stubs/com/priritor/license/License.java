package com.priritor.license;

/**
 * Stand-in for the maker's licence library. No signing key exists here, so every licence is
 * refused: each check answers false.
 */
public class License {

    public boolean isSignatureValid() {
        return false;
    }

    public boolean isFeatureLicensed(String feature) {
        return false;
    }

    public boolean isBeforeValidUntil() {
        return false;
    }

    public boolean isValidForHost(String serverId) {
        return false;
    }

}
