/*
 * Side panel that lists a PDF's optional content layers, each row a checkbox that shows or hides
 * one layer. reset reads the layers from a JuxPageSource on the worker executor and fills the list
 * on the FX thread. Toggling a box or pressing the reset link changes the source, then redraw
 * refreshes every page of the PdfView and reloads the list so the rows match the source. The
 * current source is shared by the panel, its cells and pending loads, which compare against it to
 * drop stale results.
 */
package com.daldevo.it.juxviewer.skin;

import com.daldevo.it.juxviewer.pdf.JuxPageSource;
import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.PageRanges;
import com.daldevo.it.juxviewer.view.PdfView;

import java.util.List;
import java.util.concurrent.Executor;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/** The list of a document's optional content groups, and the checkbox that switches them. */
final class LayersPanel extends VBox {

  private final ListView<JuxPageSource.Layer> list = new ListView<>();
  private final Label empty = new Label();

  private final Executor workers;
  private final PdfView view;
  /**
   * Replaced by reset and read by the cells, the reset link and pending loads; null means no
   * document.
   */
  private JuxPageSource source;

  LayersPanel(I18n i18n, PdfView view, Executor workers) {
    this.view = view;
    this.workers = workers;

    getStyleClass().addAll("jux-pdf-side", "jux-side-panel");

    Label title = new Label();
    title.textProperty().bind(i18n.text("panel.layers"));
    title.getStyleClass().add("jux-side-title");

    Hyperlink reset = new Hyperlink();
    reset.textProperty().bind(i18n.text("layers.reset"));
    reset.setOnAction(e -> {
      // Without a document the link does nothing.
      if (source != null) {
        source.resetLayers();
        redraw();
      }
    });

    Region gap = new Region();
    HBox.setHgrow(gap, Priority.ALWAYS);
    HBox head = new HBox(6, title, gap, reset);
    head.setAlignment(Pos.CENTER_LEFT);
    head.getStyleClass().add("jux-side-head");

    empty.textProperty().bind(i18n.text("layers.empty"));
    empty.getStyleClass().add("jux-side-empty");
    empty.setWrapText(true);
    list.setPlaceholder(empty);
    list.getStyleClass().add("jux-side-list");
    list.setCellFactory(v -> new LayerCell());
    VBox.setVgrow(list, Priority.ALWAYS);

    getChildren().addAll(head, list);
  }

  /**
   * Reads the source's layers on a worker; the list is filled when they arrive, unless the source
   * has changed meanwhile.
   */
  void reset(JuxPageSource source) {
    this.source = source;
    // Cleared at once so the old document's layers never sit beside the new ones while the load
    // runs.
    list.getItems().clear();
    if (source == null) {
      return;
    }
    workers.execute(() -> {
      List<JuxPageSource.Layer> layers;
      try {
        layers = source.layers();
      } catch (RuntimeException closed) {
        return;
      }
      Platform.runLater(() -> {
        // The identity check drops the result when reset was called with another source while this
        // one was loading.
        if (this.source == source) {
          list.getItems().setAll(layers);
        }
      });
    });
  }

  private void redraw() {
    // Every page is refreshed because a layer may appear on any page; reset then re-reads the
    // layer states so the checkboxes match the source.
    view.refreshPages(PageRanges.all(view.pageCountProperty().get()));
    reset(source);
  }

  /** A layer row: the checkbox acts, the row only displays. */
  private final class LayerCell extends ListCell<JuxPageSource.Layer> {

    private final CheckBox box = new CheckBox();

    LayerCell() {
      // The handler reads the item at click time because cells are reused for different layers.
      box.setOnAction(e -> {
        JuxPageSource.Layer layer = getItem();
        if (layer != null && source != null) {
          source.setLayerShown(layer.index(), box.isSelected());
          redraw();
        }
      });
    }

    @Override
    protected void updateItem(JuxPageSource.Layer item, boolean empty) {
      super.updateItem(item, empty);
      // An empty row drops the checkbox so a reused cell shows nothing.
      if (empty || item == null) {
        setGraphic(null);
        return;
      }
      box.setText(item.name());
      // setSelected does not fire onAction, so filling a row never calls setLayerShown.
      box.setSelected(item.shown());
      setGraphic(box);
    }
  }
}
