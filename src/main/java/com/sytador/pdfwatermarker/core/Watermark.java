/*
 * Holds the watermark settings and draws them onto PDF pages with PDFBox. For each document,
 * initDocument runs first and loads the image into that document; render then appends one content
 * stream per page that draws the image and then the text, each inside its own saved graphics state
 * with its own fill opacity. Both parts go through place, which turns a fractional position into
 * page coordinates and centres the turned box on it. The document-bound font and image stay in
 * transient fields between those calls, and clone gives each parallel job a copy of its own.
 */
package com.sytador.pdfwatermarker.core;

import java.io.File;
import java.io.IOException;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDPageContentStream.AppendMode;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.util.Matrix;

/**
 * A text and an optional image stamped on every page. Positions are fractions of the page with y
 * measured from the top, angles are in radians. The fields that are not transient are stored in
 * config.json by WatermarkRepository, so this class has no static fields.
 */
public class Watermark implements Cloneable {
    /**
     * Render draws no text when this is null or empty.
     */
    private String text;
    /**
     * Only its name is read when drawing; render maps that name to a Standard 14 font made for the
     * document.
     */
    private PDFont font;
    private PDColor color;
    /**
     * In points; glyph widths come in thousandths of the size, so render divides by 1000 before
     * multiplying by this.
     */
    private float fontSize;
    private float textOpacity;
    /**
     * 0 is the crop box's left edge and 1 its right edge; 0.5 for both x and y centres the text.
     */
    private float textXPosition;
    private float textYPosition;
    private float textAngle;
    private float imageOpacity;
    /**
     * Multiplies the image's pixel width and height to give its size in page units: a 40 x 20
     * image at 2 covers 80 x 40.
     */
    private float imageScale;
    private float imageXPosition;
    private float imageYPosition;
    private float imageAngle;
    /**
     * Stored beside config.json as image.bin and attached again when the watermark is loaded.
     */
    private transient File imagePath;
    /**
     * Made for the document being watermarked, so nothing drawn is shared between documents.
     */
    private transient PDFont documentFont;
    /**
     * Stays null when no image path is set, which makes render skip the image.
     */
    private transient PDImageXObject documentImage;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public PDFont getFont() {
        return font;
    }

    public void setFont(PDFont font) {
        this.font = font;
    }

    public PDColor getColor() {
        return color;
    }

    public void setColor(PDColor color) {
        this.color = color;
    }

    public float getFontSize() {
        return fontSize;
    }

    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
    }

    public float getTextOpacity() {
        return textOpacity;
    }

    public void setTextOpacity(float textOpacity) {
        this.textOpacity = textOpacity;
    }

    public float getTextXPosition() {
        return textXPosition;
    }

    public void setTextXPosition(float textXPosition) {
        this.textXPosition = textXPosition;
    }

    public float getTextYPosition() {
        return textYPosition;
    }

    public void setTextYPosition(float textYPosition) {
        this.textYPosition = textYPosition;
    }

    public float getTextAngle() {
        return textAngle;
    }

    public void setTextAngle(float textAngle) {
        this.textAngle = textAngle;
    }

    public float getImageOpacity() {
        return imageOpacity;
    }

    public void setImageOpacity(float imageOpacity) {
        this.imageOpacity = imageOpacity;
    }

    public float getImageScale() {
        return imageScale;
    }

    public void setImageScale(float imageScale) {
        this.imageScale = imageScale;
    }

    public float getImageXPosition() {
        return imageXPosition;
    }

    public void setImageXPosition(float imageXPosition) {
        this.imageXPosition = imageXPosition;
    }

    public float getImageYPosition() {
        return imageYPosition;
    }

    public void setImageYPosition(float imageYPosition) {
        this.imageYPosition = imageYPosition;
    }

    public float getImageAngle() {
        return imageAngle;
    }

    public void setImageAngle(float imageAngle) {
        this.imageAngle = imageAngle;
    }

    public File getImagePath() {
        return imagePath;
    }

    public void setImagePath(File imagePath) {
        this.imagePath = imagePath;
    }

    /**
     * Tells only whether a path is set; a file that can't be read surfaces as an IOException from
     * initDocument.
     */
    public boolean isRenderImage() {
        return imagePath != null;
    }

    @Override
    public Watermark clone() {
        // Object.clone copies field references, which is enough here because the setters replace
        // the font, colour and path rather than change them.
        try {
            return (Watermark) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            // The class implements Cloneable, so this branch is not reached.
            throw new AssertionError(ex);
        }
    }

    /**
     * Called once for each document before render is called for its pages. The image is read by
     * its content, as the stored copy has no file extension.
     */
    public void initDocument(PDDocument document) throws IOException {
        // Cleared so nothing made for a previous document is drawn into this one; the font is made
        // again by the first render.
        documentFont = null;
        documentImage = null;
        if (isRenderImage())
            documentImage = PDImageXObject.createFromFileByContent(imagePath, document);
    }

    public void render(PDDocument document, PDPage page) throws IOException {
        // Placement is measured on the crop box, the visible part of the page.
        PDRectangle box = page.getCropBox();
        // The last true wraps the page's existing content in a saved graphics state, so transforms
        // it leaves behind don't move or turn the watermark.
        try (PDPageContentStream stream = new PDPageContentStream(document, page, AppendMode.APPEND, true, true)) {
            if (documentImage != null) {
                // Example: a 40 x 20 image with imageScale 0.5 is drawn 20 x 10.
                float width = documentImage.getWidth() * imageScale;
                float height = documentImage.getHeight() * imageScale;
                Matrix matrix = place(box, imageXPosition, imageYPosition, imageAngle, width, height);
                // An image is painted into the unit square, so it is stretched to width x height
                // after being placed.
                matrix.scale(width, height);
                // Saving and restoring keeps the image opacity from reaching the text.
                stream.saveGraphicsState();
                stream.setGraphicsStateParameters(opacity(imageOpacity));
                stream.drawImage(documentImage, matrix);
                stream.restoreGraphicsState();
            }
            if (text != null && !text.isEmpty() && font != null) {
                // The font may have been changed since initDocument, as the editor's preview does.
                if (documentFont == null || !documentFont.getName().equals(font.getName()))
                    documentFont = new PDType1Font(Standard14Fonts.getMappedFontName(font.getName()));
                // Example: a text 2500 units wide at fontSize 40 is 2500 / 1000 x 40 = 100 points
                // wide.
                float width = documentFont.getStringWidth(text) / 1000 * fontSize;
                // The cap height serves as the box height, so capitals, not descenders, are
                // centred on the position.
                float height = documentFont.getFontDescriptor().getCapHeight() / 1000 * fontSize;
                stream.saveGraphicsState();
                stream.setGraphicsStateParameters(opacity(textOpacity));
                stream.setNonStrokingColor(color);
                stream.beginText();
                stream.setFont(documentFont, fontSize);
                // The text matrix puts the start of the baseline at the lower-left corner of the
                // centred box.
                stream.setTextMatrix(place(box, textXPosition, textYPosition, textAngle, width, height));
                stream.showText(text);
                stream.endText();
                stream.restoreGraphicsState();
            }
        }
    }

    /**
     * Centres a width x height box at x/y of the page, turned by angle around its centre.
     */
    private static Matrix place(PDRectangle box, float x, float y, float angle, float width, float height) {
        // Example: a 612 x 792 box at 0,0 with x 0.5 and y 0.25 gives the point 306, 792 - 198 =
        // 594.
        Matrix matrix = Matrix.getTranslateInstance(box.getLowerLeftX() + x * box.getWidth(), box.getUpperRightY() - y * box.getHeight());
        // Turning happens about that point, which becomes the centre of the box.
        matrix.rotate(angle);
        // Moves back half the box so its centre, not its corner, lies on the point.
        matrix.translate(-width / 2, -height / 2);
        return matrix;
    }

    private static PDExtendedGraphicsState opacity(float alpha) {
        // A fresh state per call; only the fill alpha is set, and it governs both the text fill
        // and the image.
        PDExtendedGraphicsState state = new PDExtendedGraphicsState();
        state.setNonStrokingAlphaConstant(alpha);
        return state;
    }
}
