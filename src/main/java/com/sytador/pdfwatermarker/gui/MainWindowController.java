/*
 * Controls the main window, where files arrive from the open dialog, from drag and drop or from
 * the desktop's open-file action, and every route ends in processWatermarkFiles. That method gets
 * a watermark from WatermarkEditorController, previewed on the first file that opens or else on a
 * bundled preview.pdf. It then passes the files, an output folder chosen by the destinationType
 * preference and an optional name suffix to WatermarkJobController. The license menus are shown or
 * hidden to match AppLicense.isRegistered, and the other menu items open the update check,
 * activation, preferences, about and help.
 */
package com.sytador.pdfwatermarker.gui;

import com.sytador.batch.gui.aboutdialog.AboutDialogController;
import com.sytador.batch.gui.activationdialog.ActivationDialogController;
import com.sytador.pdfwatermarker.common.AppLicense;
import com.sytador.pdfwatermarker.common.AppPreferences;
import com.sytador.pdfwatermarker.core.Watermark;
import com.sytador.pdfwatermarker.core.WatermarkJobController;
import com.sytador.pdfwatermarker.gui.img.IconLoader;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CancellationException;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.MenuItem;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

@SuppressWarnings("unused")
public class MainWindowController {
    @FXML private ResourceBundle resources;

    @FXML private VBox mainWindow;

    @FXML private MenuItem enterCodeMenu;
    @FXML private MenuItem removeLicenseMenu;
    @FXML private MenuItem preferencesMenu;
    @FXML private MenuItem aboutMenu;

    @FXML
    private void initialize() {
        // Runs first so the menus match the license state before anything else is set up.
        toggleMenus();

        Desktop desktop = Desktop.getDesktop();
        // Platforms without an open-file action throw UnsupportedOperationException here; files
        // then come only from the dialog and from drag and drop.
        try {
            // The handler is called on the AWT thread; the windows it opens need the FX thread.
            desktop.setOpenFileHandler(event ->
                Platform.runLater(() -> processWatermarkFiles(event.getFiles().toArray(new File[]{}))));
        }
        catch (UnsupportedOperationException ignored) {
        }
    }

    public void toggleMenus() {
        // After this runs, exactly one of the two license menu items is visible.
        if (AppLicense.isRegistered()) {
            enterCodeMenu.setVisible(false);
            removeLicenseMenu.setVisible(true);
        }
        else {
            enterCodeMenu.setVisible(true);
            removeLicenseMenu.setVisible(false);
        }
    }

    @FXML
    public void detectDragAndDrop(DragEvent event) {
        if (event.getDragboard().hasFiles()) {
            // Only drags carrying files are accepted, as a copy; the event is consumed either way.
            event.acceptTransferModes(TransferMode.COPY);
        }
        event.consume();
    }

    @FXML
    public void processWatermarkDragEvent(DragEvent event) {
        processDragEvent(event, this::processWatermarkFiles);
    }

    @FXML
    public void watermark() {
        selectFiles(resources.getString("opendialog.watermark.label"), this::processWatermarkFiles);
    }

    @FXML
    public void checkUpdates() {
        AppPreferences.updatefx.checkUpdates();
    }

    @FXML
    public void enterCode() {
        // The menus change only when the dialog reports success; a cancelled activation leaves
        // them as they were.
        if(ActivationDialogController.openActivationDialog(AppLicense.licensefx)) {
            enterCodeMenu.setVisible(false);
            removeLicenseMenu.setVisible(true);
        }
    }

    @FXML
    public void removeLicense() {
        AppLicense.licensefx.removeActiveLicense();
        enterCodeMenu.setVisible(true);
        removeLicenseMenu.setVisible(false);
    }

    @FXML
    public void preferences() {
        PreferenceWindowController.openPreferences();
    }

    @FXML
    public void about() {
        AboutDialogController.showAbout(resources.getString("application.title"), AppPreferences.updatefx.getVersion(),
            IconLoader.getIconForSize(256), MainWindowController.class.getResource("i18n/credits.txt"));
    }

    @FXML
    public void help() {
        // The locale's language code picks the help page, e.g. "de" gives .../de/support.
        String url = String.format("http://docs-tool.example/%s/support", resources.getLocale().getLanguage());
        // On Linux, browse waits for GTK, which the JavaFX thread runs, so it gets a thread of its
        // own.
        new Thread(() -> {
            try {
                Desktop.getDesktop().browse(new URI(url));
            }
            catch (IOException | URISyntaxException ignored) {
            }
        }).start();
    }

    private void processWatermarkFiles(File[] files) {
        Watermark watermark = null;
        boolean dummyPreview = true;
        // Files are tried in order, and the first one the editor opens without an IOException
        // supplies the preview; later files are not tried. An empty array goes straight to the
        // bundled preview.
        for (File file : files) {
            try {
                watermark = WatermarkEditorController.getWatermark(file);
                dummyPreview = false;
                break;
            } catch (IOException ignored) {
            }
        }

        if (dummyPreview)
            try {
                watermark = WatermarkEditorController.getWatermark(MainWindowController.class.getResourceAsStream("preview.pdf"));
            } catch (IOException ignored) {
            }

        // A null watermark starts no job. A cancelled folder choice throws CancellationException
        // out of getOutputDir before the call, so no job starts then either.
        if (watermark != null)
            WatermarkJobController.instance.processWatermarkFiles(files, getOutputDir(), getSuffix("file.suffix"), true, "", watermark);
    }

    private String getSuffix(String key) {
        // addSuffix defaults to true; when it is off, the suffix is empty.
        boolean suffix = AppPreferences.prefs.getBoolean("addSuffix", true);
        return suffix ? resources.getString(key) : "";
    }

    private File getOutputDir() throws CancellationException {
        // destinationType 1 asks for a folder on each run and 2 uses the stored destinationPath; 0
        // or any other value passes null to the job controller.
        int outType = AppPreferences.prefs.getInt("destinationType", 0);

        File outDir;
        switch (outType) {
            case 1:
                outDir = askOutputDir();
                break;
            case 2:
                outDir = new File(AppPreferences.prefs.get("destinationPath", AppPreferences.DESTINATION_PATH_DEF));
                break;
            default:
                outDir = null;
        }

        return outDir;
    }

    private File askOutputDir() throws CancellationException {
        DirectoryChooser dc = new DirectoryChooser();
        // A stored folder that no longer exists is not handed to the chooser, which refuses it.
        File initialDirectory = new File(AppPreferences.prefs.get("destinationPath", AppPreferences.DESTINATION_PATH_DEF));
        if (initialDirectory.isDirectory())
            dc.setInitialDirectory(initialDirectory);
        dc.setTitle(resources.getString("destinationchooser.title"));

        File selectedPath = dc.showDialog(mainWindow.getScene().getWindow());
        // Closing the chooser without a choice returns null, which becomes a CancellationException
        // for the caller.
        if (selectedPath == null)
            throw new CancellationException();
        else
            return selectedPath;
    }

    private void selectFiles(String openLabel, FileListProcessor processor) {
        FileChooser fc = new FileChooser();
        fc.setTitle(openLabel);
        fc.getExtensionFilters().add(new FileChooser.ExtensionFilter(resources.getString("opendialog.extension.label"), "*.pdf"));

        List<File> files = fc.showOpenMultipleDialog(mainWindow.getScene().getWindow());
        // The chooser returns null on cancel, in which case nothing is processed; only .pdf files
        // are offered.
        if (files != null) {
            processor.processFileList(files.toArray(new File[files.size()]));
        }
    }

    private void processDragEvent(DragEvent event, FileListProcessor processor) {
        Dragboard db = event.getDragboard();
        boolean success = false;

        if (db.hasFiles()) {
            List<File> dbFiles = db.getFiles();
            // The files are copied out of the dragboard while the drop event is still live. The
            // drop is reported complete at once, and the work runs about 100 ms later on the FX
            // thread through a Timer.
            File[] files = dbFiles.toArray(new File[dbFiles.size()]);
            new Timer().schedule(new TimerTask() {
                @Override
                public void run() {
                    Platform.runLater(() -> processor.processFileList(files));
                }
            }, 100);
            success = true;
        }
        event.setDropCompleted(success);

        event.consume();
    }

    @FunctionalInterface
    private interface FileListProcessor {
        void processFileList(File[] files);
    }
}
