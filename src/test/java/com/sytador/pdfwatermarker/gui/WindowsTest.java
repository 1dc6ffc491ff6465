/*
 * Drives the real windows on the JavaFX thread. One test starts the application and checks its
 * title, icons and the licence menus of an unlicensed run; one clicks the preferences window and
 * reads the stored values back; one works the watermark editor through saving twice, a failed save
 * and a delete. The helpers find an open stage by its title and a button by its label.
 */
package com.sytador.pdfwatermarker.gui;

import static com.sytador.pdfwatermarker.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytador.pdfwatermarker.FxTestSupport;
import com.sytador.pdfwatermarker.PDFWatermarker;
import com.sytador.pdfwatermarker.common.AppPreferences;
import com.sytador.pdfwatermarker.core.WatermarkRepository;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test fails after 120 seconds, so a dialog left open can't hang the run.
 */
@Timeout(120)
class WindowsTest {
    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    /**
     * Returns the root of the first stage with that title and throws when none is open.
     */
    private static Parent window(String title) {
        return Window.getWindows().stream()
            .filter(window -> window instanceof Stage && title.equals(((Stage) window).getTitle()))
            .findFirst().orElseThrow().getScene().getRoot();
    }

    /**
     * Every node with the button style class is cast to Button, so the lookup expects only buttons
     * there.
     */
    private static Button button(Parent root, String text) {
        return (Button) root.lookupAll(".button").stream()
            .filter(node -> text.equals(((Button) node).getText()))
            .findFirst().orElseThrow();
    }

    @Test
    void startOpensTheMainWindowWithTheTrialMenus() throws Exception {
        // Turned off so start does not contact the update service.
        AppPreferences.prefs.putBoolean("checkUpdates", false);
        Stage stage = onFx(() -> {
            Stage main = new Stage();
            // The stage is never hidden here, because start makes hiding it end the JVM.
            new PDFWatermarker().start(main);
            return main;
        });
        assertEquals("PDF Watermarker", stage.getTitle());
        assertEquals(8, stage.getIcons().size());
        List<MenuItem> items = ((MenuBar) stage.getScene().getRoot().lookup(".menu-bar")).getMenus().stream()
            .flatMap(menu -> menu.getItems().stream()).collect(Collectors.toList());
        // An unlicensed run shows the item for entering a code and hides the one for removing a
        // licence.
        assertTrue(items.stream().filter(item -> item.getText().equals("Enter code...")).findFirst().orElseThrow().isVisible());
        assertFalse(items.stream().filter(item -> item.getText().equals("Remove licence")).findFirst().orElseThrow().isVisible());
    }

    @Test
    void preferencesAreStoredWhenTheyChange() throws Exception {
        onFx(() -> {
            PreferenceWindowController.openPreferences();
            Parent preferences = window("Preferences");
            // The radio buttons are taken in lookup order; the third must store destinationType 2
            // and the second 1.
            List<Node> destinations = new ArrayList<>(preferences.lookupAll(".radio-button"));
            ((RadioButton) destinations.get(2)).fire();
            assertEquals(2, AppPreferences.prefs.getInt("destinationType", 0));
            ((RadioButton) destinations.get(1)).fire();
            assertEquals(1, AppPreferences.prefs.getInt("destinationType", 0));
            // Each check box has the id of the preference key it stores.
            for (String key : new String[]{"addSuffix", "checkUpdates"}) {
                CheckBox box = (CheckBox) preferences.lookup("#" + key);
                box.fire();
                // The default is the opposite of the box's state, so a missing key fails the
                // assertion.
                assertEquals(box.isSelected(), AppPreferences.prefs.getBoolean(key, !box.isSelected()));
            }
            return null;
        });
    }

    @Test
    @SuppressWarnings("unchecked")
    void editorListsSavesAndDeletesWatermarks() throws Exception {
        Path stored = Paths.get(System.getProperty("user.home"), ".pdfwatermarker", "Mine");
        List<String> listed = new ArrayList<>();
        // Flags set inside the queued tasks: saved once and selected, folder deleted, name
        // unlisted, failure dialog seen.
        boolean[] savedAndDeleted = new boolean[4];
        // A plain file in the repository's folder takes the name "Blocked", so saving under it fails.
        WatermarkRepository.INSTANCE.listWatermarks();
        Files.write(stored.resolveSibling("Blocked"), new byte[0]);
        // getWatermark waits until the editor closes, so the task queued before it runs while the
        // editor is open.
        Object result = onFx(() -> {
            Platform.runLater(() -> {
                Parent editor = window("Watermark");
                try {
                    ComboBox<String> chooser = (ComboBox<String>) editor.lookup("#watermarkChooser");
                    listed.addAll(chooser.getItems());
                    // The slider shows 0.25 from the bottom again once the saved watermark is selected.
                    ((Slider) editor.lookup("#imageYPositionSlider")).setValue(0.25);
                    // Saved twice under one name, it is listed once; a failed save is reported.
                    for (String name : new String[]{"Mine", "Mine", "Blocked"}) {
                        // Queued before the button fires, so it fills and confirms the save dialog
                        // the click opens.
                        Platform.runLater(() -> {
                            DialogPane save = (DialogPane) window("Save watermark");
                            ((TextField) save.lookup(".text-field")).setText(name);
                            ((Button) save.lookupButton(ButtonType.OK)).fire();
                            // Queued one level further, it looks for the failure dialog, notes it
                            // and closes it.
                            Platform.runLater(() -> Window.getWindows().stream()
                                .filter(w -> w.getScene().getRoot() instanceof DialogPane pane && "The watermark was not saved.".equals(pane.getHeaderText()))
                                .findFirst().ifPresent(w -> {
                                    savedAndDeleted[3] = true;
                                    w.hide();
                                }));
                        });
                        // The checks after the loop read results at once, so each save must be
                        // finished when this returns.
                        button(editor, "Save...").fire();
                    }
                    // "Mine" must be listed once and selected, its config.json written and the
                    // slider back at 0.25.
                    savedAndDeleted[0] = chooser.getItems().stream().filter("Mine"::equals).count() == 1
                        && "Mine".equals(chooser.getValue()) && Files.exists(stored.resolve("config.json"))
                        && ((Slider) editor.lookup("#imageYPositionSlider")).getValue() == 0.25;
                    button(editor, "Delete").fire();
                    savedAndDeleted[1] = !Files.exists(stored);
                    savedAndDeleted[2] = !chooser.getItems().contains("Mine");
                }
                finally {
                    // Cancelling in finally closes the editor even when a lookup throws, so
                    // getWatermark returns and the test does not hang.
                    button(editor, "Cancel").fire();
                }
            });
            return WatermarkEditorController.getWatermark(MainWindowController.class.getResourceAsStream("preview.pdf"));
        });
        // A cancelled editor yields no watermark.
        assertNull(result);
        assertTrue(listed.containsAll(List.of("Draft", "Approved", "Declined", "Confidential", "Top Secret")));
        assertTrue(savedAndDeleted[0] && savedAndDeleted[1] && savedAndDeleted[2] && savedAndDeleted[3]);
    }
}
