/*
 * Shows one preferences window, built from FXML on first open and reused afterwards. Its controls
 * are filled from AppPreferences in initialize, and listeners write each change back at once, so
 * there is no save step. destinationType holds the index of the chosen destination toggle, which
 * MainWindowController.getOutputDir reads as 0, 1 or 2.
 */
package com.sytador.pdfwatermarker.gui;

import com.sytador.pdfwatermarker.common.AppPreferences;

import java.io.File;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

public class PreferenceWindowController {
    /**
     * Static, so every call to openPreferences shows the same window, which is kept after being
     * closed.
     */
    private static Stage preferenceWindow;

    @FXML private ResourceBundle resources;
    @FXML private ToggleGroup destination;
    @FXML private TextField predefinedDestination;
    @FXML private Button chooseDestination;
    @FXML private CheckBox addSuffix;
    @FXML private CheckBox checkUpdates;

    static void openPreferences() {
        // Built only on the first call; a load failure is logged.
        if (preferenceWindow == null)
            try {
                ResourceBundle i18nBundle = ResourceBundle.getBundle("com.sytador.pdfwatermarker.gui.i18n.Bundle");
                FXMLLoader loader = new FXMLLoader(PreferenceWindowController.class.getResource("PreferenceWindow.fxml"), i18nBundle);
                loader.setBuilderFactory(new JavaFXBuilderFactory());
                // Loading the FXML creates the controller and calls its initialize.
                Parent page = loader.load();
                Scene scene = new Scene(page);
                preferenceWindow = new Stage();
                preferenceWindow.setScene(scene);
                preferenceWindow.setTitle(i18nBundle.getString("preferences.title"));
                preferenceWindow.setResizable(false);
            }
            catch (Exception ex) {
                Logger.getLogger(PreferenceWindowController.class.getName()).log(Level.SEVERE, null, ex);
            }
        preferenceWindow.show();
        preferenceWindow.toFront();
    }

    @FXML
    private void initialize() {
        // The stored number is used as an index into the toggles, so their order in the FXML fixes
        // what 0, 1 and 2 mean.
        destination.getToggles().get(AppPreferences.prefs.getInt("destinationType", 0)).setSelected(true);
        predefinedDestination.setText(AppPreferences.prefs.get("destinationPath", AppPreferences.DESTINATION_PATH_DEF));
        addSuffix.selectedProperty().set(AppPreferences.prefs.getBoolean("addSuffix", true));
        checkUpdates.selectedProperty().set(AppPreferences.prefs.getBoolean("checkUpdates", true));
        // The listeners are added after the controls are filled, so the initial values are not
        // written back to the preferences.
        destination.selectedToggleProperty().addListener((observable, oldValue, newValue) -> AppPreferences.prefs.putInt("destinationType", destination.getToggles().indexOf(newValue)));
        addSuffix.selectedProperty().addListener((observable, oldValue, newValue) -> AppPreferences.prefs.putBoolean("addSuffix", newValue));
        checkUpdates.selectedProperty().addListener((observable, oldValue, newValue) -> AppPreferences.prefs.putBoolean("checkUpdates", newValue));
    }

    @FXML
    public void chooseDestinationPath() {
        DirectoryChooser dc = new DirectoryChooser();
        // A stored folder that no longer exists is not handed to the chooser, which refuses it.
        File initialDirectory = new File(AppPreferences.prefs.get("destinationPath", AppPreferences.DESTINATION_PATH_DEF));
        if (initialDirectory.isDirectory())
            dc.setInitialDirectory(initialDirectory);
        dc.setTitle(resources.getString("destinationchooser.title"));

        File selectedPath = dc.showDialog(predefinedDestination.getScene().getWindow());
        // A cancelled chooser leaves the field and the preference unchanged; a chosen folder is
        // stored as its absolute path.
        if (selectedPath != null) {
            predefinedDestination.setText(selectedPath.getAbsolutePath());
            AppPreferences.prefs.put("destinationPath", predefinedDestination.getText());
        }
    }
}
