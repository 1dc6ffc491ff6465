/*
 * Watermarks one PDF as a JavaFX Service: the task opens the file with the password, runs the
 * license and owner-permission checks, prepares the watermark for the document, renders it on each
 * page and saves the result to the destination.
 */
package com.sytador.pdfwatermarker.core;

import com.sytador.batch.pdf.PDFSecurityService;
import com.sytador.pdfwatermarker.common.AppLicense;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.concurrent.Task;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

public class WatermarkService extends PDFSecurityService {
    /**
     * Shared by all instances, so at most eight files are processed at once across the
     * application.
     */
    public static final ExecutorService sharedExecutor = Executors.newFixedThreadPool(8);
    private Watermark watermark;
    private File toWatermark;
    private File destination;

    WatermarkService(Watermark watermark, String password, File toWatermark, File destination) {
        super(password);
        this.watermark = watermark;
        this.toWatermark = toWatermark;
        this.destination = destination;
        setExecutor(sharedExecutor);
    }

    @Override
    protected Task<Void> createTask() {
        return new WatermarkFileTask();
    }

    private class WatermarkFileTask extends Task<Void> {
        WatermarkFileTask() {
            // Set at construction so the title shows the file name before the task starts.
            updateTitle(toWatermark.getName());
        }

        @Override
        protected Void call() throws Exception {
            try (PDDocument document = Loader.loadPDF(toWatermark, getPassword())) {
                document.getDocumentCatalog();
                AppLicense.enforceLicense(document);
                enforceOwnerPermissions(document);
                // initDocument runs once, before any page is rendered.
                watermark.initDocument(document);
                for (PDPage page : document.getPages())
                    watermark.render(document, page);
                document.save(destination);
            }
            catch (IOException ex) {
                // Only IOExceptions go to convertException; any other exception leaves call and
                // fails the task.
                convertException(ex);
            }
            return null;
        }
    }
}
