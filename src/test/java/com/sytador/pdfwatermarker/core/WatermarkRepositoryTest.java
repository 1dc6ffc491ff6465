/*
 * Tests WatermarkRepository against the real application folder in the user's home. It checks the
 * built-in watermarks are listed, saves one with a font, an RGB colour and an image, reads it back
 * through a freshly built repository, and then deletes it and checks that both the folder and the
 * listing lose it.
 */
package com.sytador.pdfwatermarker.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatermarkRepositoryTest {
    @TempDir Path folder;

    /**
     * A new repository reads the application directory as the program does at its next start.
     */
    private static WatermarkRepository restart() throws Exception {
        // The constructor is not public, so reflection builds a second instance that reads only
        // what is on disk.
        Constructor<WatermarkRepository> constructor = WatermarkRepository.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        return constructor.newInstance();
    }

    @Test
    void savedWatermarksComeBackAfterARestartUntilDeleted() throws Exception {
        WatermarkRepository repository = WatermarkRepository.INSTANCE;
        // The five built-in names must be present before anything is saved.
        assertTrue(repository.listWatermarks().containsAll(java.util.List.of("Draft", "Approved", "Declined", "Confidential", "Top Secret")));

        File image = folder.resolve("logo.png").toFile();
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", image);
        Watermark watermark = repository.create();
        watermark.setText("PAID");
        watermark.setFont(new PDType1Font(Standard14Fonts.FontName.TIMES_BOLD_ITALIC));
        // Components 1, 0, 0.5 in RGB must come back unchanged.
        watermark.setColor(new PDColor(new float[]{1f, 0f, 0.5f}, PDDeviceRGB.INSTANCE));
        watermark.setImagePath(image);
        repository.saveWatermark("Paid", watermark);

        // A fresh instance rules out the saved object being returned from memory.
        Watermark loaded = restart().getWatermark("Paid");
        assertEquals("PAID", loaded.getText());
        assertEquals("Times-BoldItalic", loaded.getFont().getName());
        assertArrayEquals(new float[]{1f, 0f, 0.5f}, loaded.getColor().getComponents());
        // The image is copied into the watermark's own folder as image.bin rather than kept at its
        // original path.
        Path stored = Paths.get(System.getProperty("user.home"), ".pdfwatermarker", "Paid");
        assertEquals(stored.resolve("image.bin").toFile(), loaded.getImagePath());

        repository.deleteWatermark("Paid");
        // Deleting removes the whole folder, image included.
        assertFalse(Files.exists(stored));
        // The deleted name must not reappear when the folder is read again.
        assertFalse(restart().listWatermarks().contains("Paid"));
    }
}
