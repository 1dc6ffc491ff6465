package com.sytador.pdfwatermarker;

import com.sytador.pdfwatermarker.common.AppPreferences;
import com.sytador.pdfwatermarker.gui.MainWindowController;
import com.sytador.pdfwatermarker.gui.img.IconLoader;

import java.io.IOException;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Opens the main window and, when the preferences ask for it, checks for updates.
 */
public class PDFWatermarker extends Application {
    /**
     * Closing the main window ends the program from here: the job executor's and drop timer's
     * threads are no daemons and would keep it running.
     */
    @Override
    public void start(Stage stage) throws IOException {
        // The same bundle supplies the FXML's texts and the window title.
        ResourceBundle resources = ResourceBundle.getBundle("com.sytador.pdfwatermarker.gui.i18n.Bundle");
        stage.setScene(new Scene(FXMLLoader.load(MainWindowController.class.getResource("MainWindow.fxml"), resources)));
        stage.setTitle(resources.getString("application.title"));
        IconLoader.loadIcons(stage);
        // The job executor's and the drop timer's threads are no daemons, so closing the main
        // window ends the program here.
        stage.setOnHidden(event -> System.exit(0));
        stage.show();
        // The update check runs only after the window is shown. A missing key counts as true.
        if (AppPreferences.prefs.getBoolean("checkUpdates", true))
            AppPreferences.updatefx.checkUpdates();
    }

    public static void main(String[] args) {
        launch(args);
    }
}
