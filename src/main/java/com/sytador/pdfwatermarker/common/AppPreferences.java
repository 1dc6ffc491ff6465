package com.sytador.pdfwatermarker.common;

import com.sytador.batch.updatefx.UpdateFX;

import java.util.prefs.Preferences;

/**
 * The program's stored preferences and the update service built with the program's version.
 */
public class AppPreferences {
    /**
     * This is a node in the user's preference tree, so settings persist per user between runs.
     */
    public static final Preferences prefs = Preferences.userRoot().node("com/sytador/pdfwatermarker");
    /**
     * The default destination is the user's home folder.
     */
    public static final String DESTINATION_PATH_DEF = System.getProperty("user.home");
    public static final UpdateFX updatefx = new UpdateFX("1.0.0");
}
