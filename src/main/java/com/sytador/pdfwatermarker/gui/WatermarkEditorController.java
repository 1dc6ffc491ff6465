/*
 * Runs a modal JavaFX dialog for editing a watermark's text, font, colour, image, opacity, scale,
 * position and angle, with a live preview. getWatermark loads the FXML, which calls initialize. It
 * then creates the PreviewRenderer, fills the controls through loadWatermark, blocks until the
 * window closes and returns the watermark passed to ok, or null otherwise. The field watermark is
 * the object being edited: each control listener changes it in place and re-renders it, and the
 * renderer holds the same reference. Choosing a saved watermark swaps in a new object, tells the
 * renderer and reloads the controls.
 */
package com.sytador.pdfwatermarker.gui;

import com.sytador.pdfwatermarker.core.PreviewRenderer;
import com.sytador.pdfwatermarker.core.Watermark;
import com.sytador.pdfwatermarker.core.WatermarkRepository;

import java.io.File;
import java.io.IOException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.JavaFXBuilderFactory;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.util.StringConverter;

import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName;
import org.apache.pdfbox.pdmodel.graphics.color.PDColor;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;

public class WatermarkEditorController {

   /**
    * Static and so shared by every editor instance; these PDFBox Type 1 standard fonts are the
    * only entries the font choice box offers.
    */
   private static ObservableList<PDFont> fonts = FXCollections.observableArrayList(new PDType1Font(FontName.COURIER),
         new PDType1Font(FontName.COURIER_BOLD), new PDType1Font(FontName.COURIER_BOLD_OBLIQUE),
         new PDType1Font(FontName.COURIER_OBLIQUE), new PDType1Font(FontName.HELVETICA),
         new PDType1Font(FontName.HELVETICA_BOLD), new PDType1Font(FontName.HELVETICA_BOLD_OBLIQUE),
         new PDType1Font(FontName.TIMES_BOLD), new PDType1Font(FontName.TIMES_BOLD_ITALIC),
         new PDType1Font(FontName.TIMES_ITALIC), new PDType1Font(FontName.TIMES_ROMAN));

   private WatermarkRepository watermarkRepository;
   private ObservableList<String> watermarkList;
   /**
    * Replaced by initialize, by watermarkListener and by nothing else; every change listener
    * writes straight into whichever object it currently refers to.
    */
   private Watermark watermark;
   /**
    * Stays null unless ok runs, so closing the window or pressing cancel makes getWatermark return
    * null.
    */
   private Watermark submittedWatermark;
   private PreviewRenderer renderer;

   /**
    * Each control listener copies one new value into the watermark and renders a fresh preview.
    * bindAll attaches them and unbindAll detaches them, so they stay quiet while loadWatermark
    * sets the controls.
    */
   private ChangeListener<String> textListener = (obs, oldVal, newVal) -> {
      watermark.setText(newVal);
      renderPreview();
   };

   private ChangeListener<PDFont> fontListener = (obs, oldVal, newVal) -> {
      watermark.setFont(newVal);
      renderPreview();
   };

   private ChangeListener<Color> colorListener = (obs, oldVal, newVal) -> {
      watermark.setColor(convertColor(newVal));
      renderPreview();
   };

   private ChangeListener<Number> imageOpacityListener = (obs, oldVal, newVal) -> {
      watermark.setImageOpacity(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> imageScaleListener = (obs, oldVal, newVal) -> {
      watermark.setImageScale(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> imageXPositionListener = (obs, oldVal, newVal) -> {
      watermark.setImageXPosition(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> imageYPositionListener = (obs, oldVal, newVal) -> {
      // The slider runs with 0 at the bottom while the watermark stores its Y position from the
      // top, so the value is flipped: a slider value of 0.25 stores 0.75. loadWatermark flips it
      // back.
      watermark.setImageYPosition(1 - newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> imageAngleListener = (obs, oldVal, newVal) -> {
      watermark.setImageAngle(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> textOpacityListener = (obs, oldVal, newVal) -> {
      watermark.setTextOpacity(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> fontSizeListener = (obs, oldVal, newVal) -> {
      watermark.setFontSize(newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> textXPositionListener = (obs, oldVal, newVal) -> {
      watermark.setTextXPosition(newVal.floatValue());
      renderPreview();
   };

   /**
    * Flipped in the same way as the image Y slider, so a slider value of 0.9 stores 0.1.
    */
   private ChangeListener<Number> textYPositionListener = (obs, oldVal, newVal) -> {
      watermark.setTextYPosition(1 - newVal.floatValue());
      renderPreview();
   };

   private ChangeListener<Number> textAngleListener = (obs, oldVal, newVal) -> {
      watermark.setTextAngle(newVal.floatValue());
      renderPreview();
   };

   /**
    * Attached once in initialize rather than in bindAll, so it keeps firing while the other
    * listeners are detached. A null value comes from a cleared selection, for example after
    * delete, and starts a fresh watermark from the repository. The renderer must get the new
    * object before loadWatermark renders it.
    */
   private ChangeListener<String> watermarkListener = (obs, oldVal, newVal) -> {
      if (newVal == null) {
         watermark = watermarkRepository.create();
      } else {
         watermark = watermarkRepository.getWatermark(newVal);
      }
      renderer.setWatermark(watermark);
      loadWatermark();
   };

   /**
    * Only the toString direction is used to label fonts by their PDFont name; fromString gives
    * null.
    */
   private StringConverter<PDFont> fontConverter = new StringConverter<PDFont>() {
      @Override
      public String toString(PDFont font) {
         return font.getName();
      }

      @Override
      public PDFont fromString(String fontName) {
         return null;
      }
   };

   @FXML private ResourceBundle resources;
   @FXML private HBox container;
   @FXML private ImageView previewPane;
   @FXML private TextField textField;
   @FXML private ColorPicker colorPicker;
   @FXML private ChoiceBox<PDFont> fontChooser;
   @FXML private ComboBox<String> watermarkChooser;
   @FXML private Slider imageOpacitySlider;
   @FXML private Slider imageScaleSlider;
   @FXML private Slider imageXPositionSlider;
   @FXML private Slider imageYPositionSlider;
   @FXML private Slider imageAngleSlider;
   @FXML private Slider textOpacitySlider;
   @FXML private Slider fontSizeSlider;
   @FXML private Slider textXPositionSlider;
   @FXML private Slider textYPositionSlider;
   @FXML private Slider textAngleSlider;
   @FXML private Button okButton;
   
   /**
    * Steps must run in this order. load() calls initialize, which creates the first watermark, so
    * the renderer can be built from it. The renderer must exist before loadWatermark, because that
    * calls reloadImage and renderPreview. showAndWait blocks until ok, cancel or the window's
    * close, and only after that is the renderer closed.
    */
   static Watermark getWatermark(Object previewFile) throws IOException {
      ResourceBundle i18nBundle = ResourceBundle.getBundle("com.sytador.pdfwatermarker.gui.i18n.Bundle");
      FXMLLoader loader = new FXMLLoader(WatermarkEditorController.class.getResource("WatermarkEditor.fxml"), i18nBundle);
      loader.setBuilderFactory(new JavaFXBuilderFactory());
      Parent page = loader.load();
      WatermarkEditorController controller = loader.getController();
      controller.renderer = new PreviewRenderer(previewFile, controller.watermark);
      controller.loadWatermark();
      Scene scene = new Scene(page);
      Stage modalStage = new Stage();
      modalStage.setScene(scene);
      modalStage.setMinHeight(750);
      modalStage.setMinWidth(350);
      modalStage.setTitle(i18nBundle.getString("watermarkeditor.title"));
      // Queued to run after the stage starts showing, so the dialog is brought in front of other
      // windows.
      Platform.runLater(modalStage::toFront);
      modalStage.initModality(Modality.APPLICATION_MODAL);
      modalStage.showAndWait();
      controller.renderer.close();
      return controller.submittedWatermark;
   }

   @FXML private void initialize() {
      watermarkRepository = WatermarkRepository.INSTANCE;
      watermarkList = FXCollections.observableList(watermarkRepository.listWatermarks());
      fontChooser.setItems(fonts);
      fontChooser.setConverter(fontConverter);
      watermarkChooser.setItems(watermarkList.sorted(String::compareToIgnoreCase));
      watermarkChooser.valueProperty().addListener(watermarkListener);
      watermark = watermarkRepository.create();
      // Deferred to a later pulse. The preview then fills the container's full height and its
      // width minus 350 pixels, following any resize.
      Platform.runLater(() -> {
         previewPane.fitHeightProperty().bind(container.heightProperty());
         previewPane.fitWidthProperty().bind(container.widthProperty().subtract(350));
      });
   }

   /**
    * Listeners are removed first; otherwise each setValue below would write back into the
    * watermark and render a preview, up to thirteen times. Y positions are flipped because the
    * sliders count from the bottom, so a stored 0.2 shows as 0.8.
    */
   private void loadWatermark() {
      unbindAll();
      textField.setText(watermark.getText());
      fontChooser.setValue(watermark.getFont());
      colorPicker.setValue(convertColor(watermark.getColor()));
      imageOpacitySlider.setValue(watermark.getImageOpacity());
      imageScaleSlider.setValue(watermark.getImageScale());
      imageXPositionSlider.setValue(watermark.getImageXPosition());
      imageYPositionSlider.setValue(1 - watermark.getImageYPosition());
      imageAngleSlider.setValue(watermark.getImageAngle());
      textOpacitySlider.setValue(watermark.getTextOpacity());
      fontSizeSlider.setValue(watermark.getFontSize());
      textXPositionSlider.setValue(watermark.getTextXPosition());
      textYPositionSlider.setValue(1 - watermark.getTextYPosition());
      textAngleSlider.setValue(watermark.getTextAngle());
      // The image is reloaded because a newly chosen watermark may point to a different image
      // file; then a single preview is rendered before the listeners return.
      renderer.reloadImage();
      renderPreview();
      bindAll();
   }

   private void bindAll() {
      textField.textProperty().addListener(textListener);
      fontChooser.valueProperty().addListener(fontListener);
      colorPicker.valueProperty().addListener(colorListener);
      imageOpacitySlider.valueProperty().addListener(imageOpacityListener);
      imageScaleSlider.valueProperty().addListener(imageScaleListener);
      imageXPositionSlider.valueProperty().addListener(imageXPositionListener);
      imageYPositionSlider.valueProperty().addListener(imageYPositionListener);
      imageAngleSlider.valueProperty().addListener(imageAngleListener);
      textOpacitySlider.valueProperty().addListener(textOpacityListener);
      fontSizeSlider.valueProperty().addListener(fontSizeListener);
      textXPositionSlider.valueProperty().addListener(textXPositionListener);
      textYPositionSlider.valueProperty().addListener(textYPositionListener);
      textAngleSlider.valueProperty().addListener(textAngleListener);
   }

   private void unbindAll() {
      textField.textProperty().removeListener(textListener);
      fontChooser.valueProperty().removeListener(fontListener);
      colorPicker.valueProperty().removeListener(colorListener);
      imageOpacitySlider.valueProperty().removeListener(imageOpacityListener);
      imageScaleSlider.valueProperty().removeListener(imageScaleListener);
      imageXPositionSlider.valueProperty().removeListener(imageXPositionListener);
      imageYPositionSlider.valueProperty().removeListener(imageYPositionListener);
      imageAngleSlider.valueProperty().removeListener(imageAngleListener);
      textOpacitySlider.valueProperty().removeListener(textOpacityListener);
      fontSizeSlider.valueProperty().removeListener(fontSizeListener);
      textXPositionSlider.valueProperty().removeListener(textXPositionListener);
      textYPositionSlider.valueProperty().removeListener(textYPositionListener);
      textAngleSlider.valueProperty().removeListener(textAngleListener);
   }

   /**
    * Only red, green and blue are copied into a device RGB PDColor, so the picker's opacity is
    * dropped; opacity comes only from the sliders.
    */
   private PDColor convertColor(Color color) {
      float[] components = { (float) color.getRed(), (float) color.getGreen(), (float) color.getBlue() };
      return new PDColor( components, PDDeviceRGB.INSTANCE );
   }
   
   /**
    * Reads the first three components as red, green and blue, for example (1, 0, 0) gives pure
    * red, so the PDColor needs at least three components.
    */
   private Color convertColor(PDColor color) {
      float[] components = color.getComponents();
      return Color.color(components[0], components[1], components[2]);
   }
   
   private void renderPreview() {
      previewPane.setImage(renderer.renderPreview());
   }

   /**
    * If the user cancels the file chooser it returns null and the watermark keeps its current
    * image.
    */
   @FXML public void selectImage() {
      FileChooser fc = new FileChooser();
      fc.getExtensionFilters().add(new ExtensionFilter(resources.getString("watermarkeditor.imagefilter"),
            new String[] { "*.jpg", "*.jpeg", "*.png", "*.bmp" }));
      fc.setTitle(resources.getString("watermarkeditor.imagechooser.title"));
      File image = fc.showOpenDialog(okButton.getScene().getWindow());
      if (image != null) {
         updateImage(image);
      }
   }
   
   /**
    * A null path removes the image from the watermark.
    */
   @FXML public void clearImage() {
      updateImage(null);
   }
   
   /**
    * The renderer reloads the image before rendering so the preview shows the new file, or no
    * image when the path is null.
    */
   private void updateImage(File image) {
      watermark.setImagePath(image);
      renderer.reloadImage();
      renderPreview();
   }
   
   /**
    * Hands over the edited object itself, not a copy, and getWatermark returns it once the window
    * is closed.
    */
   @FXML public void ok() {
      submittedWatermark = watermark;
      ((Stage)okButton.getScene().getWindow()).close();
   }

   /**
    * Closes without setting submittedWatermark, so getWatermark returns null.
    */
   @FXML public void cancel() {
      ((Stage)okButton.getScene().getWindow()).close();
   }

   /**
    * The dialog gives an empty Optional when cancelled, so nothing is saved then; otherwise the
    * typed name goes to save(String), starting from the bundle's default name.
    */
   @FXML public void save() {
      TextInputDialog dialog = new TextInputDialog(resources.getString("watermarksave.default"));
      dialog.setTitle(resources.getString("watermarksave.title"));
      dialog.setHeaderText(resources.getString("watermarksave.info"));
      dialog.setContentText(resources.getString("watermarksave.prompt"));
      dialog.setGraphic(null);

      Optional<String> result = dialog.showAndWait();
      result.ifPresent(this::save);
   }

   /**
    * Stores the watermark under the name, adds the name to the chooser and selects it. Selecting
    * it fires watermarkListener, which reloads the watermark from the repository. If saving throws
    * IOException, an error dialog tells so and the list and selection stay as they were. A name
    * that is already saved is listed once.
    */
   private void save(String watermarkName) {
      try {
         watermarkRepository.saveWatermark(watermarkName, watermark);
         if (!watermarkList.contains(watermarkName))
            watermarkList.add(watermarkName);
         watermarkChooser.getSelectionModel().select(watermarkName);
      } catch (IOException e) {
         Alert alert = new Alert(Alert.AlertType.ERROR, e.toString());
         alert.setHeaderText(resources.getString("watermarksave.error"));
         alert.showAndWait();
      }
   }

   /**
    * Clearing the selection fires watermarkListener with null, which starts a fresh watermark
    * before the name leaves the list. If deleting throws IOException, the selection and list stay
    * as they were and no message is shown.
    */
   @FXML void delete() {
      try {
         String toDelete = watermarkChooser.getValue();
         watermarkRepository.deleteWatermark(toDelete);
         watermarkChooser.getSelectionModel().clearSelection();
         watermarkList.remove(toDelete);
      } catch (IOException e) {}
   }
}
