/*
 * Builds a side panel that lists a document's embedded attachments and exports one to a file the
 * user picks. reset is the entry point: it records the current source, clears the list, reads the
 * attachments on the worker executor, and publishes them on the FX thread only if that source is
 * still current. Each row is an AttachmentCell whose button or double-click calls save. save opens
 * a file chooser on the FX thread and writes the bytes on a worker. A failed save is reported
 * through onFailure as a localized, observable message; a failed listing is dropped silently.
 */
package com.daldevo.it.juxviewer.skin;

import com.daldevo.it.juxviewer.pdf.JuxPageSource;
import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.Icon;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import xss.it.pdf.PdfDocument;
import xss.it.pdf.document.PdfAttachment;

/**
 * Shows a document's embedded attachments and saves one to disk on request.
 *
 * <p>Both the listing and the save run on a worker; a payload that is missing or
 * unreadable fails the save and reports it rather than exporting an empty file.
 */
final class AttachmentsPanel extends VBox {

    private final ListView<PdfAttachment> list = new ListView<>();

    private final I18n i18n;
    private final Executor workers;
    /**
     * Receives a localized message on the FX thread whenever a save fails; the panel does not
     * display errors itself.
     */
    private final Consumer<ObservableValue<String>> onFailure;

    /** The document the list was built from — guards a listing that finished too late. */
    private JuxPageSource source;

    AttachmentsPanel(I18n i18n, Executor workers, Consumer<ObservableValue<String>> onFailure) {
        this.i18n = i18n;
        this.workers = workers;
        this.onFailure = onFailure;

        getStyleClass().addAll("jux-pdf-side", "jux-side-panel");

        Label title = new Label();
        title.textProperty().bind(i18n.text("panel.attachments"));
        title.getStyleClass().add("jux-side-title");
        HBox head = new HBox(title);
        head.setAlignment(Pos.CENTER_LEFT);
        head.getStyleClass().add("jux-side-head");

        Label empty = new Label();
        empty.textProperty().bind(i18n.text("attachments.empty"));
        empty.getStyleClass().add("jux-side-empty");
        empty.setWrapText(true);
        list.setPlaceholder(empty);
        list.getStyleClass().add("jux-side-list");
        list.setCellFactory(view -> new AttachmentCell());
        VBox.setVgrow(list, Priority.ALWAYS);

        getChildren().addAll(head, list);
    }

    /**
     * Re-lists the attachments of {@code source} (null clears them). The listing runs
     * off the FX thread, and a result that finishes after the document changed is dropped.
     */
    void reset(JuxPageSource source) {
        // Set before the worker starts, so a listing still running for an earlier document fails
        // the identity check below and is discarded.
        this.source = source;
        list.getItems().clear();
        if (source == null) {
            return;
        }
        workers.execute(() -> {
            List<PdfAttachment> found;
            try {
                // A read that throws ends the task quietly and leaves the list empty.
                found = source.read(PdfDocument::attachments);
            } catch (RuntimeException closed) {
                return;
            }
            Platform.runLater(() -> {
                // Reference comparison: if reset ran again while this read was in flight, even
                // with null, the stale result is dropped.
                if (this.source == source) {
                    list.getItems().setAll(found);
                }
            });
        });
    }

    /** Saves one attachment to a user-chosen file. */
    private void save(PdfAttachment attachment) {
        FileChooser chooser = new FileChooser();
        chooser.setTitle(i18n.get("attachments.save"));
        chooser.setInitialFileName(attachment.name());
        // With no scene there is no owner window, so the dialog opens unowned; a cancelled dialog
        // returns null and nothing is written.
        File target = chooser.showSaveDialog(
                getScene() == null ? null : getScene().getWindow());
        if (target == null) {
            return;
        }
        workers.execute(() -> {
            try {
                byte[] data = attachment.data();
                // Routes a null or unreadable payload into the same catch as a write error.
                if (data == null || !attachment.readable()) {
                    throw new IOException("unreadable");
                }
                Files.write(target.toPath(), data);
            } catch (IOException | RuntimeException e) {
                // The message is built with the attachment's name and handed to the FX thread,
                // since the worker must not touch UI state.
                Platform.runLater(() -> onFailure.accept(
                        i18n.text("attachments.failed", attachment.name())));
            }
        });
    }

    /** Formats byte counts for the file's size line. */
    private static String size(long bytes) {
        // Thresholds are binary: 1023 gives "1023 B", 1536 gives "1.5 KB" (1536/1024), and 3145728
        // gives "3.0 MB"; the decimal mark follows the default locale used by String.format.
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format("%.1f KB", bytes / 1024.0);
        }
        return String.format("%.1f MB", bytes / (1024.0 * 1024.0));
    }

    /** One attachment row: name, size and description, with a save button. */
    private final class AttachmentCell extends ListCell<PdfAttachment> {

        private final Label name = new Label();
        private final Label detail = new Label();
        private final Button saveButton = new Button();
        private final HBox row;

        AttachmentCell() {
            name.getStyleClass().add("jux-attachment-name");
            detail.getStyleClass().add("jux-hint");

            saveButton.setGraphic(new Icon("download"));
            saveButton.getStyleClass().addAll("jux-icon-button", "jux-flat");
            Tooltip tip = new Tooltip();
            tip.getStyleClass().add("jux-tooltip");
            tip.textProperty().bind(i18n.text("attachments.save"));
            saveButton.setTooltip(tip);
            // The item is read at click time because the cell is reused for other rows; an empty
            // cell ignores the click.
            saveButton.setOnAction(event -> {
                if (getItem() != null) {
                    save(getItem());
                }
            });

            VBox text = new VBox(2, name, detail);
            // A zero minimum width lets long names shrink within the row instead of pushing the
            // save button out of view.
            text.setMinWidth(0);
            HBox.setHgrow(text, Priority.ALWAYS);

            Icon icon = new Icon("paperclip");
            row = new HBox(8, icon, text, new Region(), saveButton);
            row.setAlignment(Pos.CENTER_LEFT);

            // Double-click saves.
            setOnMouseClicked(e -> {
                if (e.getClickCount() == 2 && getItem() != null) {
                    save(getItem());
                }
            });
        }

        @Override
        protected void updateItem(PdfAttachment item, boolean isEmpty) {
            super.updateItem(item, isEmpty);
            // A reused cell that becomes empty must drop the row, otherwise it would keep showing
            // a previous attachment.
            if (isEmpty || item == null) {
                setGraphic(null);
                return;
            }
            name.setText(item.name());
            // A blank or missing description adds nothing; otherwise, for example, 2048 bytes with
            // "Notes" reads "2.0 KB · Notes".
            String description = item.description() == null || item.description().isBlank()
                    ? ""
                    : " · " + item.description();
            detail.setText(size(item.size()) + description);
            setGraphic(row);
        }
    }
}
