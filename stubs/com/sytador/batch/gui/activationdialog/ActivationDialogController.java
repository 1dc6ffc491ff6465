// Stand-in for the activation dialog of the com.sytador.batch library, which can't be had here.
package com.sytador.batch.gui.activationdialog;

import com.sytador.batch.licensefx.LicenseFX;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextInputDialog;

public class ActivationDialogController {
    /**
     * Asks for a licence code, with OK disabled while the field is empty, and hands it to the
     * licence service. Returns whether a licence is active afterwards.
     */
    public static boolean openActivationDialog(LicenseFX license) {
        TextInputDialog dialog = new TextInputDialog();
        dialog.setTitle("Activation");
        dialog.setHeaderText("Enter your licence code.");
        dialog.getDialogPane().lookupButton(ButtonType.OK).disableProperty().bind(dialog.getEditor().textProperty().isEmpty());
        Optional<String> code = dialog.showAndWait();
        if (code.isPresent() && !license.activateLicense(code.get()))
            new Alert(Alert.AlertType.ERROR, "The licence server refused the code.").showAndWait();
        return license.isLicenseActive();
    }
}
