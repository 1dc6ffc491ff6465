package com.sytador.pdfwatermarker.common;

import com.sytador.batch.licensefx.LicenseFX;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ResourceBundle;

import org.apache.pdfbox.pdmodel.PDDocument;

/**
 * Without an active licence the program runs as a trial that watermarks documents of at most
 * TRIAL_PAGES pages.
 */
public class AppLicense {
    public static final LicenseFX licensefx = new LicenseFX();
    private static final int TRIAL_PAGES = 3;

    public static boolean isRegistered() {
        return licensefx.isLicenseActive();
    }

    /**
     * Throws before anything is drawn or saved when the trial may not watermark the document.
     */
    public static void enforceLicense(PDDocument document) throws IOException {
        // A document of exactly TRIAL_PAGES pages still passes: 3 pages are accepted and 4 throw.
        if (!isRegistered() && document.getNumberOfPages() > TRIAL_PAGES) {
            String message = ResourceBundle.getBundle("com.sytador.pdfwatermarker.gui.i18n.Bundle").getString("license.trial");
            // TRIAL_PAGES fills argument {0} of the bundle's message.
            throw new IOException(MessageFormat.format(message, TRIAL_PAGES));
        }
    }
}
