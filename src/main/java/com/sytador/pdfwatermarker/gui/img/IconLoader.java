package com.sytador.pdfwatermarker.gui.img;

import javafx.scene.image.Image;
import javafx.stage.Stage;

public class IconLoader {
    /**
     * One PNG per size; the platform picks the best-fitting icon from the list, so every size must
     * exist as pdfwatermarker_<size>.png beside this class.
     */
    private static final int[] ICON_SIZES = {16, 24, 32, 48, 64, 128, 256, 512};

    public static void loadIcons(Stage... stages) {
        for (int s : ICON_SIZES) {
            Image icon = getIconForSize(s);
            for (Stage stage : stages) {
                stage.getIcons().add(icon);
            }
        }
    }

    public static Image getIconForSize(int size) {
        // Relative name resolves in this class's package; a missing file yields a null URL. Loading
        // from the URL lets the image close the stream it opens.
        return new Image(IconLoader.class.getResource(String.format("pdfwatermarker_%d.png", size)).toExternalForm());
    }
}
