package com.atlassian.upm.api.license.entity;

/**
 * Stand-in for the Marketplace licence service's licence errors.
 */
public enum LicenseError {
    /**
     * Only two values. The UPM enum has more, such as USER_MISMATCH and TYPE_MISMATCH.
     */
    EXPIRED,
    VERSION_MISMATCH
}
