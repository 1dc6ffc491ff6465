// Stand-in for the about dialog of the com.sytador.batch library, which can't be had here.
package com.sytador.batch.gui.aboutdialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javafx.scene.control.Alert;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

public class AboutDialogController {
    public static void showAbout(String title, String version, Image icon, URL credits) {
        TextArea text = new TextArea();
        text.setEditable(false);
        text.setWrapText(true);
        try (InputStream in = credits.openStream()) {
            text.setText(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        catch (IOException ex) {
            text.setText(ex.toString());
        }
        Alert about = new Alert(Alert.AlertType.INFORMATION);
        about.setTitle(title);
        about.setHeaderText(title + " " + version);
        about.setGraphic(new ImageView(icon));
        about.getDialogPane().setContent(text);
        about.showAndWait();
    }
}
