/*
 * Tests watermarking end to end through WatermarkJobController. Each test builds small PDFs in a
 * temporary folder, starts the job on the JavaFX thread, waits until the shared executor has
 * completed one more task, and then checks with PDFBox what was written under the "-wm" suffix.
 * The cases cover text and image on every page, the trial page limit, and files that need a
 * password or forbid changes.
 */
package com.sytador.pdfwatermarker.core;

import static com.sytador.pdfwatermarker.FxTestSupport.onFx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sytador.pdfwatermarker.FxTestSupport;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.ThreadPoolExecutor;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WatermarkJobControllerTest {
    /**
     * A new empty folder for each test, so outputs from one test never satisfy another's existence
     * checks.
     */
    @TempDir Path folder;

    @BeforeAll
    static void startFx() {
        FxTestSupport.startFx();
    }

    /**
     * Writes blank pages and, when a policy is given, encrypts the document with it before saving.
     */
    private File pdf(String name, int pages, StandardProtectionPolicy protection) throws Exception {
        File file = folder.resolve(name).toFile();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++)
                document.addPage(new PDPage());
            if (protection != null)
                document.protect(protection);
            document.save(file);
        }
        return file;
    }

    /**
     * Runs one file through the job controller as the main window does, without asking for
     * passwords, and waits until its service has finished.
     */
    private void watermark(File file, File outputDir, String password, Watermark watermark) throws Exception {
        // The cast expects the shared executor to be a ThreadPoolExecutor, whose completed-task
        // count marks the end of the job.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) WatermarkService.sharedExecutor;
        // Taken before starting, so only the task started here can raise the count.
        long finished = executor.getCompletedTaskCount();
        // The job is started on the JavaFX thread, where its service and failure handling run.
        onFx(() -> {
            WatermarkJobController.instance.processWatermarkFiles(new File[]{file}, outputDir, "-wm", false, password, watermark);
            return null;
        });
        // Waits at most 500 x 20 ms = 10 seconds; the count rises whether the job saves or fails,
        // so the assertions after this see its outcome.
        for (int i = 0; i < 500 && executor.getCompletedTaskCount() == finished; i++)
            Thread.sleep(20);
    }

    private Watermark textWatermark() {
        // Starts from the repository's defaults, changing only the text.
        Watermark watermark = WatermarkRepository.INSTANCE.create();
        watermark.setText("CHECKED");
        return watermark;
    }

    @Test
    void watermarksEveryPageWithTextAndImage() throws Exception {
        File image = folder.resolve("logo.png").toFile();
        // A 40 x 20 black PNG serves as the image.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", image);
        Watermark watermark = textWatermark();
        watermark.setImagePath(image);

        // With no output folder the result lands beside the source as report-wm.pdf.
        watermark(pdf("report.pdf", 2, null), null, "", watermark);

        try (PDDocument result = Loader.loadPDF(folder.resolve("report-wm.pdf").toFile())) {
            assertEquals(2, result.getNumberOfPages());
            PDFTextStripper stripper = new PDFTextStripper();
            for (int page = 1; page <= 2; page++) {
                stripper.setStartPage(page);
                stripper.setEndPage(page);
                assertTrue(stripper.getText(result).contains("CHECKED"));
                PDPage pdPage = result.getPage(page - 1);
                // The page's first XObject must be an image, showing the image was drawn on each
                // page.
                assertTrue(pdPage.getResources().isImageXObject(pdPage.getResources().getXObjectNames().iterator().next()));
            }
        }
    }

    @Test
    void trialRefusesDocumentsOverThreePages() throws Exception {
        File output = folder.resolve("out").toFile();
        output.mkdir();
        watermark(pdf("long.pdf", 4, null), output, "", textWatermark());
        assertFalse(new File(output, "long-wm.pdf").exists());
    }

    @Test
    void protectedFilesNeedTheirPasswordAndTheRightToChange() throws Exception {
        // Opening needs the user password "user"; the empty one given first must fail.
        File locked = pdf("locked.pdf", 1, new StandardProtectionPolicy("owner", "user", new AccessPermission()));
        // askPassword is false in the helper, so the refusal produces no output instead of a
        // dialog.
        watermark(locked, null, "", textWatermark());
        assertFalse(folder.resolve("locked-wm.pdf").toFile().exists());
        watermark(locked, null, "user", textWatermark());
        assertTrue(folder.resolve("locked-wm.pdf").toFile().exists());

        // This file opens with an empty password but forbids modification, which must also leave
        // no output.
        AccessPermission readOnly = new AccessPermission();
        readOnly.setCanModify(false);
        watermark(pdf("readonly.pdf", 1, new StandardProtectionPolicy("owner", "", readOnly)), null, "", textWatermark());
        assertFalse(folder.resolve("readonly-wm.pdf").toFile().exists());
    }
}
