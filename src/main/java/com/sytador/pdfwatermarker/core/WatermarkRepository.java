/*
 * Keeps named watermarks both in an in-memory map and on disk. Each name gets its own subdirectory
 * under a per-platform application folder, holding config.json and, when the watermark shows an
 * image, a copy of it as image.bin. The single INSTANCE loads every subdirectory when it is built;
 * when the folder is absent, it creates the folder and seeds five text watermarks through the same
 * save path callers use. saveWatermark writes the files first and then updates the map, while
 * deleteWatermark updates the map first and then removes the files. JSON goes through one Gson
 * instance whose adapters store colours as red/green/blue objects and fonts as their names.
 */
package com.sytador.pdfwatermarker.core;

import com.sytador.pdfwatermarker.util.LambdaExceptionUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class WatermarkRepository {
    /**
     * Created when the class initialises, so the constructor's disk reads or writes happen on
     * first use of the class.
     */
    public static WatermarkRepository INSTANCE = new WatermarkRepository();
    /**
     * Keys are subdirectory names; values are the watermarks last loaded or saved under them.
     */
    private HashMap<String, Watermark> repo = new HashMap<>();
    /**
     * The font adapter is registered for the type hierarchy so that PDType1Font and other PDFont
     * subclasses use it; transient fields are left out of config.json.
     */
    private Gson serializer = new GsonBuilder()
        .registerTypeAdapter(PDColor.class, new PDColorAdapter())
        .registerTypeHierarchyAdapter(PDFont.class, new PDFontAdapter())
        .excludeFieldsWithModifiers(Modifier.TRANSIENT)
        .setPrettyPrinting()
        .create();
    private Path appDir;

    /**
     * Whether the application folder exists decides between loading and seeding, so a folder
     * emptied by deletes stays empty on the next start. An IOException is logged and INSTANCE is
     * still created.
     */
    private WatermarkRepository() {
        try {
            if (Files.exists(getApplicationDirectory()))
                loadWatermarks();
            else
                createRepository();
        }
        catch (IOException ex) {
            Logger.getLogger(WatermarkRepository.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void loadWatermarks() throws IOException {
        // Only subdirectories are read and stray files in the folder are skipped; a subdirectory
        // without config.json makes the read throw.
        try (Stream<Path> paths = Files.list(getApplicationDirectory())) {
            paths.filter(p -> Files.isDirectory(p))
                .forEach(LambdaExceptionUtil.rethrowConsumer(this::loadWatermark));
        }
    }

    /**
     * The map key is the directory name, not anything inside config.json, and the image path is
     * pointed at this directory's image.bin whenever that file exists.
     */
    private void loadWatermark(Path path) throws IOException {
        try (JsonReader reader = serializer.newJsonReader(new FileReader(path.resolve("config.json").toFile()))) {
            Watermark watermark = serializer.fromJson(reader, Watermark.class);
            Path imagePath = path.resolve("image.bin");
            if (Files.exists(imagePath))
                watermark.setImagePath(imagePath.toFile());
            repo.put(path.getFileName().toString(), watermark);
        }
    }

    private void createRepository() throws IOException {
        Files.createDirectories(getApplicationDirectory());
        installTextWatermark("Draft", 150f);
        installTextWatermark("Approved", 120f);
        installTextWatermark("Declined", 120f);
        installTextWatermark("Confidential", 100f);
        installTextWatermark("Top Secret", 110f);
    }

    /**
     * The directory is named by the text as given while the drawn text is upper-cased, e.g. "Top
     * Secret" is stored under Top Secret and drawn as TOP SECRET at 0.2 opacity and 45 degrees,
     * about 0.785 radians.
     */
    private void installTextWatermark(String text, float fontSize) throws IOException {
        Watermark watermark = create();
        watermark.setText(text.toUpperCase());
        watermark.setFontSize(fontSize);
        watermark.setTextOpacity(0.2f);
        watermark.setTextAngle((float)Math.toRadians(45));
        saveWatermark(text, watermark);
    }

    /**
     * Builds a fresh watermark with Helvetica Bold, the DeviceRGB initial colour, opacity 1, scale
     * 1, size 100 and 0.5 for each x and y position; installTextWatermark overrides some of these
     * afterwards.
     */
    public Watermark create() {
        Watermark watermark = new Watermark();
        watermark.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA_BOLD));
        watermark.setColor(PDDeviceRGB.INSTANCE.getInitialColor());
        watermark.setImageOpacity(1f);
        watermark.setImageScale(1f);
        watermark.setImageXPosition(0.5f);
        watermark.setImageYPosition(0.5f);
        watermark.setFontSize(100f);
        watermark.setTextOpacity(1f);
        watermark.setTextXPosition(0.5f);
        watermark.setTextYPosition(0.5f);
        return watermark;
    }

    /**
     * Returns a copy of the names, so callers may change the list freely; the order follows the
     * HashMap and is unspecified.
     */
    public List<String> listWatermarks() {
        return new ArrayList<>(repo.keySet());
    }

    public Watermark getWatermark(String name) {
        // A clone is returned so edits stay out of the repository until saveWatermark. The name
        // must be in the map, since an unknown one throws NullPointerException here.
        return repo.get(name).clone();
    }

    /**
     * Saving under an existing name overwrites its files. The map keeps the passed object itself,
     * not a copy, and only after config.json is written, so a failed write leaves the map as it
     * was.
     */
    public void saveWatermark(String name, Watermark watermark) throws IOException {
        Path watermarkDir = getApplicationDirectory().resolve(name);
        Files.createDirectories(watermarkDir);

        if (watermark.isRenderImage()) {
            Path imagePath = watermark.getImagePath().toPath();
            Path newImagePath = watermarkDir.resolve("image.bin");
            // An image already at this directory's image.bin, as after loading, is not copied onto
            // itself; any other source is copied in and the watermark is repointed to the copy.
            if (!imagePath.equals(newImagePath)) {
                Files.copy(imagePath, newImagePath, StandardCopyOption.REPLACE_EXISTING);
                watermark.setImagePath(newImagePath.toFile());
            }
        }
        else {
            // Without an image, a leftover image.bin from an earlier save is removed so that
            // loadWatermark does not attach it on the next start.
            Files.deleteIfExists(watermarkDir.resolve("image.bin"));
        }

        try (JsonWriter writer = serializer.newJsonWriter(new FileWriter(watermarkDir.resolve("config.json").toFile()))) {
            // Serialising by runtime class includes fields of any Watermark subclass.
            serializer.toJson(watermark, watermark.getClass(), writer);
            writer.flush();
        }

        repo.put(name, watermark);
    }

    public void deleteWatermark(String name) throws IOException {
        // The entry leaves the map before the files, so it is gone even if a delete below throws.
        // The directory delete fails if it holds files other than these two.
        repo.remove(name);

        Path watermarkDir = getApplicationDirectory().resolve(name);
        Files.deleteIfExists(watermarkDir.resolve("config.json"));
        Files.deleteIfExists(watermarkDir.resolve("image.bin"));
        Files.deleteIfExists(watermarkDir);

    }

    private Path getApplicationDirectory() {
        // Resolved once and cached. For example, os.name "Mac OS X" lower-cased starts with "mac"
        // and gives ~/Library/Application Support/PDFWatermarker.
        if (appDir == null) {
            String currentPlatform = System.getProperty("os.name").toLowerCase();

            if (currentPlatform.startsWith("mac"))
                appDir = Paths.get(System.getProperty("user.home"), "Library", "Application Support", "PDFWatermarker");
            else if (currentPlatform.startsWith("windows"))
                appDir = Paths.get(System.getenv("APPDATA"), "PDFWatermarker");
            else
                appDir = Paths.get(System.getProperty("user.home"), ".pdfwatermarker");
        }

        return appDir;
    }

    /**
     * Reads and writes only the first three components and always rebuilds the colour in
     * DeviceRGB, so it expects a colour with at least three components.
     */
    private class PDColorAdapter implements JsonSerializer<PDColor>, JsonDeserializer<PDColor> {
        @Override
        public PDColor deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            JsonObject obj = json.getAsJsonObject();
            float[] components = new float[]{
                obj.get("red").getAsFloat(),
                obj.get("green").getAsFloat(),
                obj.get("blue").getAsFloat()
            };
            return new PDColor(components, PDDeviceRGB.INSTANCE);
        }

        @Override
        public JsonElement serialize(PDColor src, Type typeOfSrc, JsonSerializationContext context) {
            float[] components = src.getComponents();
            HashMap<String, Float> color = new HashMap<>();
            color.put("red", components[0]);
            color.put("green", components[1]);
            color.put("blue", components[2]);
            // Serialising the map yields a JSON object with red, green and blue keys, which
            // deserialize reads back by name.
            return context.serialize(color);
        }
    }

    private class PDFontAdapter implements JsonSerializer<PDFont>, JsonDeserializer<PDFont> {
        @Override
        public PDFont deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            // Turns the stored font name into a Standard14Fonts.FontName constant name, e.g.
            // "Helvetica-BoldOblique" becomes HELVETICA_BOLD_OBLIQUE. A name with no matching
            // constant yields a null font.
            String fieldName = json.getAsString()
                .replaceFirst("-", "_")
                .replaceFirst("dO", "d_o")
                .replaceFirst("dI", "d_i")
                .toUpperCase();
            try {
                return new PDType1Font(Standard14Fonts.FontName.valueOf(fieldName));
            }
            catch (IllegalArgumentException ex) {
                return null;
            }
        }

        @Override
        public JsonElement serialize(PDFont src, Type typeOfSrc, JsonSerializationContext context) {
            // Writes the font's name, e.g. "Helvetica-Bold", which deserialize turns into
            // HELVETICA_BOLD by replacing the first hyphen and upper-casing.
            return new JsonPrimitive(src.getName());
        }
    }

}
