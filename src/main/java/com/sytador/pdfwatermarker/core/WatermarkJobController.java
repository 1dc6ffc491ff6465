package com.sytador.pdfwatermarker.core;

import com.sytador.batch.pdf.PDFSecurityService;

import java.io.File;
import java.text.MessageFormat;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;

/**
 * Starts one WatermarkService per file on the shared executor; a file that fails is shown to the
 * user with its name and the reason.
 */
public class WatermarkJobController {
    public static final WatermarkJobController instance = new WatermarkJobController();
    private final ResourceBundle resources = ResourceBundle.getBundle("com.sytador.pdfwatermarker.gui.i18n.Bundle");

    /**
     * Each file is written to outputDir, or to its own folder when outputDir is null, as
     * name + suffix + ".pdf". Every file is first opened with password; with askPassword, a file
     * that refuses it is tried again with the password the user gives.
     */
    public void processWatermarkFiles(File[] files, File outputDir, String suffix, boolean askPassword, String password, Watermark watermark) {
        for (File file : files) {
            // The absolute file is taken first, so a bare relative name still has a parent folder.
            File directory = outputDir == null ? file.getAbsoluteFile().getParentFile() : outputDir;
            // Only a trailing ".pdf" of any case is cut. "Report.PDF" with "-wm" becomes
            // "Report-wm.pdf", but "a.txt" becomes "a.txt-wm.pdf".
            String name = file.getName().replaceFirst("(?i)\\.pdf$", "");
            watermarkFile(file, new File(directory, name + suffix + ".pdf"), askPassword, password, watermark);
        }
    }

    /**
     * The files run in parallel, so each service gets its own copy of the watermark.
     */
    private void watermarkFile(File file, File destination, boolean askPassword, String password, Watermark watermark) {
        WatermarkService service = new WatermarkService(watermark.clone(), password, file, destination);
        service.setOnFailed(event -> {
            Throwable error = service.getException();
            // Only a refused password is retried, and only with askPassword. Each retry clones the
            // caller's watermark again. A retry that is refused again asks again until the user
            // cancels, and a cancel shows no alert.
            if (askPassword && error instanceof PDFSecurityService.PasswordException)
                askPassword(file).ifPresent(answer -> watermarkFile(file, destination, true, answer, watermark));
            else {
                Alert alert = new Alert(Alert.AlertType.ERROR, error.getMessage());
                alert.setHeaderText(MessageFormat.format(resources.getString("error.info"), file.getName()));
                alert.show();
            }
        });
        service.start();
    }

    private Optional<String> askPassword(File file) {
        PasswordField field = new PasswordField();
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(resources.getString("password.title"));
        dialog.setHeaderText(MessageFormat.format(resources.getString("password.info"), file.getName()));
        dialog.getDialogPane().setContent(field);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        // Cancel or closing the dialog gives null, which showAndWait returns as an empty Optional.
        dialog.setResultConverter(button -> button == ButtonType.OK ? field.getText() : null);
        return dialog.showAndWait();
    }
}
