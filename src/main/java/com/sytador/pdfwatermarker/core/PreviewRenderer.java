package com.sytador.pdfwatermarker.core;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.image.Image;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * Renders the first page of a PDF with a watermark for the editor. The page is rendered once; the
 * watermark is drawn on a blank page of the same size in a document of its own and laid over it,
 * so the previewed file is never changed.
 */
public class PreviewRenderer {
    private final BufferedImage page;
    private final PDRectangle box;
    private Watermark watermark;
    private PDDocument overlay;

    /**
     * previewFile is a File or an InputStream; a file that can't be opened throws IOException.
     */
    public PreviewRenderer(Object previewFile, Watermark watermark) throws IOException {
        // The source document is closed once its first page is rendered, and only the image and
        // crop box are kept. An InputStream is read to its end but not closed here.
        try (PDDocument document = previewFile instanceof File ? Loader.loadPDF((File) previewFile)
                : Loader.loadPDF(((InputStream) previewFile).readAllBytes())) {
            box = document.getPage(0).getCropBox();
            // renderImage(0) renders at scale 1, one pixel per point, the same scale the overlay
            // uses below.
            page = new PDFRenderer(document).renderImage(0);
        }
        this.watermark = watermark;
        reloadImage();
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }

    /**
     * Reads the watermark's current image into a new overlay document.
     */
    public void reloadImage() {
        try {
            // The previous overlay is closed before it is replaced, so repeated reloads leave no
            // document open.
            close();
            overlay = new PDDocument();
            watermark.initDocument(overlay);
        }
        catch (IOException ex) {
            Logger.getLogger(PreviewRenderer.class.getName()).log(Level.WARNING, null, ex);
        }
    }

    public Image renderPreview() {
        BufferedImage preview = new BufferedImage(page.getWidth(), page.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = preview.createGraphics();
        graphics.drawImage(page, 0, 0, null);
        // The blank page takes the previewed page's crop box, so the same fractions of the page
        // give the same points.
        PDPage blank = new PDPage(box);
        overlay.addPage(blank);
        try {
            watermark.render(overlay, blank);
            // ARGB keeps the undrawn area transparent, so the page shows through. Scale 1 lines
            // the overlay up pixel for pixel with the page image.
            graphics.drawImage(new PDFRenderer(overlay).renderImage(0, 1, ImageType.ARGB), 0, 0, null);
        }
        catch (IOException ex) {
            Logger.getLogger(PreviewRenderer.class.getName()).log(Level.WARNING, null, ex);
        }
        finally {
            // The page is removed even on failure, so the overlay is empty between previews and
            // page 0 is always the current blank.
            overlay.removePage(blank);
            graphics.dispose();
        }
        return SwingFXUtils.toFXImage(preview, null);
    }

    public void close() throws IOException {
        if (overlay != null)
            overlay.close();
    }
}
