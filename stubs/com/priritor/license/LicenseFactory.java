package com.priritor.license;

/**
 * Stand-in for the maker's licence library: every licence string gives a refused License.
 */
public class LicenseFactory {

    public static License loadLicenseFromString(String licenseString) {
        return new License();
    }

}
