// Stand-in for the licence service of the com.sytador.batch library, which can't be had here.
package com.sytador.batch.licensefx;

/**
 * Holds the active licence. A code becomes the active licence only when the licence server
 * accepts it, and the server's stand-in refuses every code.
 */
public class LicenseFX {
    private String activeLicense;

    public boolean isLicenseActive() {
        return activeLicense != null;
    }

    /**
     * Returns whether a licence is active afterwards.
     */
    public boolean activateLicense(String code) {
        if (requestActivation(code))
            activeLicense = code;
        return isLicenseActive();
    }

    public void removeActiveLicense() {
        activeLicense = null;
    }

    /**
     * Stand-in for the licence server: it refuses every code.
     */
    private boolean requestActivation(String code) {
        return false;
    }
}
