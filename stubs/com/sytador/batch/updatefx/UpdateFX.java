// Stand-in for the update service of the com.sytador.batch library, which can't be had here.
package com.sytador.batch.updatefx;

import java.io.IOException;
import java.io.InputStream;
import java.lang.module.ModuleDescriptor.Version;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.application.Platform;
import javafx.scene.control.Alert;

/**
 * Reads the newest published version from the feed at the URL in the system property
 * updatefx.feed (`mvn javafx:run` points it at stubs/update-feed.txt) and tells the user how it
 * compares with the program's version.
 */
public class UpdateFX {
    private final String version;

    public UpdateFX(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The feed is read in the background; the answer is shown on the JavaFX thread.
     */
    public void checkUpdates() {
        Thread check = new Thread(() -> {
            String message;
            try (InputStream feed = new URL(System.getProperty("updatefx.feed")).openStream()) {
                String newest = new String(feed.readAllBytes(), StandardCharsets.UTF_8).trim();
                message = Version.parse(newest).compareTo(Version.parse(version)) > 0
                    ? "Version " + newest + " is available; this is version " + version + "."
                    : "Version " + version + " is the newest version.";
            }
            catch (IOException | IllegalArgumentException ex) {
                message = "The update check failed: " + ex.getMessage();
            }
            String answer = message;
            Platform.runLater(() -> new Alert(Alert.AlertType.INFORMATION, answer).show());
        });
        check.setDaemon(true);
        check.start();
    }
}
