/*
 * Builds the viewer's modal cards: a password prompt, a message, the document properties, the
 * settings and the about card. Each card is handed to Cards.show, which returns a handle whose
 * close dismisses it. Every card is assembled by the private card builder: a badge and a wrapped
 * title, an optional message and content, and a footer of buttons aligned to the right. Visible
 * text is bound to I18n.text observables, so labels follow a language change while a card is open.
 * The password card answers through a CompletableFuture, and the settings card keeps subscriptions
 * to the viewer until the close callback given to Cards cancels them.
 */
package com.daldevo.it.juxviewer.skin;

import com.daldevo.it.juxviewer.ui.I18n;
import com.daldevo.it.juxviewer.ui.Icon;
import com.daldevo.it.juxviewer.ui.Segmented;

import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ObservableValue;
import javafx.css.PseudoClass;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Subscription;

import xss.it.juxviewer.DocumentInfo;
import xss.it.juxviewer.JuxPdfViewer;
import xss.it.juxviewer.ViewerTheme;
import xss.it.pdf.PdfDocument;

/** The modal cards a reader meets: password, message, properties, settings, and about. */
final class Dialogs {

  private final Cards cards;
  /**
   * Source of every localized observable string; labels bound to it re-translate on their own.
   */
  private final I18n i18n;

  Dialogs(Cards cards, I18n i18n) {
    this.cards = cards;
    this.i18n = i18n;
  }

  /**
   * Asks for a password, flagging a wrong guess inline until the reader types again.
   *
   * @param wrong whether the previous guess was refused
   * @return the password, or {@code null} when the reader gives up
   */
  CompletableFuture<String> password(String name, boolean wrong) {
    // Completed once, either with the typed text from Open or with null through the callback
    // passed to cards.show.
    CompletableFuture<String> answer = new CompletableFuture<>();

    PasswordField field = new PasswordField();
    field.getStyleClass().add("jux-autofocus");
    field.promptTextProperty().bind(i18n.text("password.prompt"));

    Label error = new Label();
    error.textProperty().bind(i18n.text("password.wrong"));
    error.getStyleClass().add("jux-error-text");
    // Visible and managed are set together so the hidden error takes no layout space; with wrong
    // false the field stands alone.
    error.setVisible(wrong);
    error.setManaged(wrong);
    // Nothing shows the error again, so it appears at most once per card.
    field.textProperty().addListener(text -> {          // retyping clears the admonition
      error.setVisible(false);
      error.setManaged(false);
    });

    Button cancel = button("common.cancel", "jux-ghost");
    Button open = button("password.open", "jux-primary");
    open.setDefaultButton(true);
    // Open is disabled while the field is empty, and a disabled default button ignores Enter, so
    // the answer is never an empty string.
    open.disableProperty().bind(field.textProperty().isEmpty());

    VBox card = card("lock", false,
      i18n.text("password.title"),
      i18n.text("password.message", name),
      new VBox(8, field, error),
      cancel, open);
    card.setPrefWidth(420);

    // Cancel only closes the handle, so the null answer for giving up comes from this callback;
    // the handlers are attached after show because they need its handle.
    Cards.Handle handle = cards.show(card, () -> answer.complete(null));
    cancel.setOnAction(e -> handle.close());
    open.setOnAction(e -> {
      // The text is completed before close, so a later complete(null) from the callback has no
      // effect, because a CompletableFuture keeps its first value.
      answer.complete(field.getText());
      handle.close();
    });
    return answer;
  }

  /** Announces something the user could otherwise miss. */
  void message(ObservableValue<String> title, ObservableValue<String> message, boolean danger) {
    Button ok = button("common.ok", "jux-primary");
    ok.setDefaultButton(true);
    ok.getStyleClass().add("jux-autofocus");

    // Danger swaps the icon for the alert one and adds jux-danger to the badge; a message card has
    // no content node.
    VBox card = card(danger ? "alert-triangle" : "info", danger, title, message, null, ok);
    card.setPrefWidth(420);

    // No close callback is passed and nothing is returned, so a caller cannot learn when the
    // message was dismissed.
    Cards.Handle handle = cards.show(card, null);
    ok.setOnAction(e -> handle.close());
  }

  void properties(DocumentInfo info) {
    GridPane grid = new GridPane();
    grid.setHgap(18);
    grid.setVgap(8);

    // The key column never shrinks below its preferred width, so keys are not cut off; the value
    // column takes the spare width and its labels wrap.
    ColumnConstraints keys = new ColumnConstraints();
    keys.setMinWidth(Region.USE_PREF_SIZE);
    ColumnConstraints values = new ColumnConstraints();
    values.setHgrow(Priority.ALWAYS);
    grid.getColumnConstraints().addAll(keys, values);

    Locale locale = i18n.locale();
    // Each add returns the next free row; the String overload skips null or blank values without
    // using a row, so missing metadata leaves no gap.
    int row = 0;
    // The full path is shown when the document has one, otherwise just its name.
    row = add(grid, row, "properties.file",     info.path() == null ? info.name() : info.path().toString());
    row = add(grid, row, "properties.size",     size(info.fileSize(), locale));
    row = add(grid, row, "properties.title",    info.title());
    row = add(grid, row, "properties.author",   info.author());
    row = add(grid, row, "properties.subject",  info.subject());
    row = add(grid, row, "properties.keywords", info.keywords());
    row = add(grid, row, "properties.created",  date(info.created(), locale));
    row = add(grid, row, "properties.modified", date(info.modified(), locale));
    row = add(grid, row, "properties.creator",  info.creator());
    row = add(grid, row, "properties.producer", info.producer());
    row = add(grid, row, "properties.version",  info.version());
    // A page count always yields a non-blank string, so this row always appears, even as 0.
    row = add(grid, row, "properties.pages",    String.valueOf(info.pageCount()));
    row = add(grid, row, "properties.pageSize", pageSize(info.pageWidth(), info.pageHeight(), locale));
    // These three rows pass observables, which picks the overload with no blank check, so they
    // always appear and re-translate live.
    row = add(grid, row, "properties.security", i18n.text(info.encrypted() ? "properties.encrypted" : "properties.notEncrypted"));
    row = add(grid, row, "properties.printing", i18n.text(info.printAllowed() ? "common.allowed" : "common.notAllowed"));
    // The returned row is dropped because this is the last row.
    add(grid, row, "properties.copying", i18n.text(info.copyAllowed() ? "common.allowed" : "common.notAllowed"));

    Button close = button("common.close", "jux-primary");
    close.setDefaultButton(true);
    close.getStyleClass().add("jux-autofocus");

    VBox card = card("info", false, i18n.text("properties.heading"), null, grid, close);
    card.setPrefWidth(540);

    Cards.Handle handle = cards.show(card, null);
    close.setOnAction(e -> handle.close());
  }

  // MARK: - Settings

  /** The swatches offered as the accent. The first one restores the theme’s own accent. */
  private static final List<Color> ACCENTS = Arrays.asList(null,
    Color.web("#0f9d8a"), Color.web("#7c4dff"), Color.web("#e0245e"),
    Color.web("#e8710a"), Color.web("#5f6368"));

  /** The active swatch, as CSS state. */
  private static final PseudoClass SELECTED = PseudoClass.getPseudoClass("selected");

  /** The accent, theme, language, and annotation preferences in one panel. */
  void settings(JuxPdfViewer viewer) {
    // The values of these controls are driven from the viewer by the subscriptions below, and the
    // reader's choices are sent back through the listeners.
    Segmented<ViewerTheme> theme = new Segmented<ViewerTheme>()
      .add(ViewerTheme.LIGHT, i18n.text("settings.light"))
      .add(ViewerTheme.DARK, i18n.text("settings.dark"))
      .add(ViewerTheme.SYSTEM, i18n.text("settings.system"));

    // Spanish is matched by language code only, so a viewer locale such as es-MX also selects this
    // entry.
    Locale spanish = Locale.of("es");
    Segmented<Locale> language = new Segmented<Locale>()
      .add(Locale.ENGLISH, new SimpleStringProperty("English"))
      .add(spanish, new SimpleStringProperty("Español"));

    HBox swatches = new HBox(10);
    swatches.setAlignment(Pos.CENTER_LEFT);
    // Swatches are added in ACCENTS order, and mark relies on that when it pairs child i with
    // ACCENTS.get(i).
    for (Color colour : ACCENTS) {
      Region swatch = new Region();
      swatch.getStyleClass().add("jux-swatch");
      // The null entry has no inline colour; its look comes entirely from the jux-swatch-theme
      // class.
      if (colour == null) {
        swatch.getStyleClass().add("jux-swatch-theme");
      } else {
        swatch.setStyle("-fx-background-color: " + css(colour) + ";");
      }

      Tooltip tip = new Tooltip();
      if (colour == null) {
        tip.textProperty().bind(i18n.text("settings.accentTheme"));
      } else {
        // Color.toString gives 0x followed by eight hex digits, so characters 2 to 8 are red,
        // green and blue with alpha dropped.
        tip.setText("#" + colour.toString().substring(2, 8));
      }
      tip.getStyleClass().add("jux-tooltip");
      Tooltip.install(swatch, tip);

      // A click only asks the viewer; the selected mark moves when accentColorProperty reports
      // back, and the first swatch passes null.
      swatch.setOnMouseClicked(e -> viewer.setAccentColor(colour));
      swatches.getChildren().add(swatch);
    }

    // The viewer is the authority. The panel only reflects it and asks for changes, so an
    // application that rebinds a property never finds the panel lying about it.
    Runnable mark = () -> {
      // Objects.equals lets the null entry match a null accent, so the theme swatch is marked when
      // no custom accent is set.
      for (int i = 0; i < ACCENTS.size(); i++) {
        swatches.getChildren().get(i).pseudoClassStateChanged(SELECTED,
          Objects.equals(ACCENTS.get(i), viewer.getAccentColor()));
      }
    };

    CheckBox annotations = new CheckBox();
    annotations.textProperty().bind(i18n.text("more.annotations"));

    // subscribe calls each consumer at once with the current value, so the controls start in the
    // viewer's state before the listeners below exist and no initial set is echoed back.
    Subscription following = viewer.themeProperty().subscribe(theme.valueProperty()::set)
      .and(viewer.localeProperty().subscribe(l -> language.valueProperty()
        .set(l != null && l.getLanguage().equals("es") ? spanish : Locale.ENGLISH)))
      .and(viewer.accentColorProperty().subscribe(c -> mark.run()))
      .and(viewer.showAnnotationsProperty().subscribe(annotations::setSelected));

    // Each listener compares with the viewer first, so a value pushed in by a subscription is not
    // set back, which would loop.
    theme.valueProperty().addListener((o, was, now) -> {
      if (now != viewer.getTheme()) viewer.setTheme(now);
    });
    language.valueProperty().addListener((o, was, now) -> {
      // A null viewer locale counts as English, and only a different language code calls
      // setLocale, so picking English while the viewer holds en-GB changes nothing.
      Locale shown = viewer.getLocale() == null ? Locale.ENGLISH : viewer.getLocale();
      if (!now.getLanguage().equals(shown.getLanguage())) viewer.setLocale(now);
    });
    annotations.selectedProperty().addListener((o, was, now) -> {
      if (now != viewer.isShowAnnotations()) viewer.setShowAnnotations(now);
    });

    // A property an application has bound refuses `set`: disable it instead of letting the
    // reader turn a switch that moves nothing.
    theme.node().setDisable(viewer.themeProperty().isBound());
    language.node().setDisable(viewer.localeProperty().isBound());
    swatches.setDisable(viewer.accentColorProperty().isBound());
    annotations.setDisable(viewer.showAnnotationsProperty().isBound());

    VBox rows = new VBox(16,
      setting("settings.theme", theme.node()),
      setting("settings.language", language.node()),
      setting("settings.accent", swatches),
      annotations);

    Button close = button("common.close", "jux-primary");
    close.setDefaultButton(true);
    close.getStyleClass().add("jux-autofocus");

    VBox card = card("settings", false, i18n.text("settings.title"), null, rows, close);
    card.setPrefWidth(440);
    // The card’s own title is the same words, and it does not follow a language switch
    // unless told to.
    Label title = (Label) card.lookup(".jux-card-title");
    // A property holds one binding, so this bind replaces the one that card made on the same
    // heading.
    title.textProperty().bind(i18n.text("settings.title"));

    // Closing cancels every subscription, so a dismissed card's controls stop following the
    // viewer's properties.
    Cards.Handle handle = cards.show(card, following::unsubscribe);
    close.setOnAction(e -> handle.close());
  }

  /** A small library and runtime table. */
  void about() {
    GridPane grid = new GridPane();
    grid.setHgap(18);
    grid.setVgap(8);

    int row = 0;
    // version is null when the class is not in a named, versioned module, and a null value makes
    // add skip the row.
    row = add(grid, row, "about.version", version(JuxPdfViewer.class));
    row = add(grid, row, "about.engine",  join("jux-pdf", version(PdfDocument.class)));
    // The system property may be absent, and then the row is skipped.
    row = add(grid, row, "about.javafx",  System.getProperty("javafx.runtime.version"));
    add(grid, row, "about.java", Runtime.version().toString());

    // A fixed string, not translated.
    Label copyright = new Label("Copyright (c) Acme Viewer Works");
    copyright.getStyleClass().add("jux-muted");

    VBox body = new VBox(14, grid, copyright);

    Button close = button("common.close", "jux-primary");
    close.setDefaultButton(true);
    close.getStyleClass().add("jux-autofocus");

    // The title is a fixed product name, not a translation key, so it stays the same in every
    // language.
    VBox card = card("info", false, new SimpleStringProperty("JuxPdfViewer"),
      i18n.text("about.summary"), body, close);
    card.setPrefWidth(440);

    Cards.Handle handle = cards.show(card, null);
    close.setOnAction(e -> handle.close());
  }

  // MARK: - Controls

  /**
   * The version of a module as written in its descriptor, or {@code null} for the unnamed module
   * or a module without a version.
   */
  private static String version(Class<?> type) {
    // getDescriptor is null for the unnamed module; rawVersion is the version string as written,
    // not parsed.
    return type.getModule().getDescriptor() == null ? null
      : type.getModule().getDescriptor().rawVersion().orElse(null);
  }

  private static String join(String name, String version) {
    // For example, join("jux-pdf", null) gives "jux-pdf", so the engine row always appears.
    return version == null ? name : name + " " + version;
  }

  /** A settings row: the caption of the setting above the control that changes it. */
  private VBox setting(String key, Node control) {
    Label name = new Label();
    name.textProperty().bind(i18n.text(key));
    name.getStyleClass().add("jux-setting-name");
    return new VBox(8, name, control);
  }

  /** The colour as a CSS value. */
  private static String css(Color c) {
    // Channels are doubles from 0 to 1; scaling by 255 and rounding gives 0 to 255, so 0.5 becomes
    // 128, and Locale.ROOT keeps the digits plain whatever the default locale.
    return String.format(Locale.ROOT, "rgb(%d, %d, %d)",
      Math.round(c.getRed() * 255), Math.round(c.getGreen() * 255), Math.round(c.getBlue() * 255));
  }

  /** Adds a key/value row whose value is fixed, skipping rows a document did not supply. */
  private int add(GridPane grid, int row, String key, String value) {
    // Skipping returns the same index, so the next row fills this slot.
    if (value == null || value.isBlank()) {
      return row;
    }
    return add(grid, row, key, new SimpleStringProperty(value));
  }

  private int add(GridPane grid, int row, String key, ObservableValue<String> value) {
    Label name = new Label();
    name.textProperty().bind(i18n.text(key));
    name.getStyleClass().add("jux-properties-key");

    Label text = new Label();
    text.textProperty().bind(value);
    text.getStyleClass().add("jux-properties-value");
    text.setWrapText(true);

    // Top alignment keeps a key level with the first line of a value that wraps.
    GridPane.setHalignment(name, javafx.geometry.HPos.LEFT);
    GridPane.setValignment(name, javafx.geometry.VPos.TOP);
    grid.addRow(row, name, text);
    return row + 1;
  }

  private String date(ZonedDateTime when, Locale locale) {
    // A medium date with a short time in the reader's locale; null gives null, so the row is
    // skipped.
    return when == null ? null
      : DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
        .withLocale(locale).format(when);
  }

  /** A size the way a person reads one: bytes, kilobytes, or megabytes with the exact bytes. */
  private static String size(long bytes, Locale locale) {
    // The steps are powers of 1024: 1536 bytes prints 1.5 KB, and 3145728 bytes prints 3.0 MB
    // (3,145,728 B) in English, with separators following the locale.
    if (bytes < 1024) {
      return bytes + " B";
    }
    if (bytes < 1024 * 1024) {
      return String.format(locale, "%.1f KB", bytes / 1024.0);
    }
    return String.format(locale, "%.1f MB (%,d B)", bytes / (1024.0 * 1024.0), bytes);
  }

  /** Millimetres beside inches, from a size in points. */
  private static String pageSize(double w, double h, Locale locale) {
    // A missing or non-positive size gives null, which add skips.
    if (w <= 0 || h <= 0) {
      return null;
    }
    // Points are 1/72 inch, so 612 × 792 gives 215.9 × 279.4 mm (8.50 × 11.00 in).
    return String.format(locale, "%.1f × %.1f mm (%.2f × %.2f in)",
      w / 72.0 * 25.4, h / 72.0 * 25.4, w / 72.0, h / 72.0);
  }

  private Button button(String key, String style) {
    Button button = new Button();
    // Buttons are labelled by key, so their text follows a language change.
    button.textProperty().bind(i18n.text(key));
    button.getStyleClass().add(style);
    return button;
  }

  /**
   * Builds a card: a badge and a title, an optional message, optional content, and a footer of
   * buttons pushed to the right.
   *
   * <p>The message and the content may be {@code null}; the message goes above the content.</p>
   */
  private VBox card(
    String icon, boolean danger, ObservableValue<String> title,
    ObservableValue<String> message, Node content, Button... buttons) {
    StackPane badge = new StackPane(new Icon(icon));
    badge.getStyleClass().add("jux-card-icon");
    if (danger) {
      badge.getStyleClass().add("jux-danger");
    }

    Label heading = new Label();
    heading.textProperty().bind(title);
    heading.getStyleClass().add("jux-card-title");
    heading.setWrapText(true);

    HBox top = new HBox(12, badge, heading);
    top.setAlignment(Pos.CENTER_LEFT);

    // The children end up in the order header, message, content, footer.
    VBox card = new VBox(14, top);
    if (message != null) {
      Label text = new Label();
      text.textProperty().bind(message);
      text.setWrapText(true);
      text.getStyleClass().add("jux-muted");
      card.getChildren().add(text);
    }
    if (content != null) {
      card.getChildren().add(content);
    }

    // The gap grows to take the spare width, pushing the buttons, in argument order, to the right
    // edge.
    Region gap = new Region();
    HBox.setHgrow(gap, Priority.ALWAYS);
    HBox footer = new HBox(8, gap);
    footer.getChildren().addAll(buttons);
    footer.setPadding(new Insets(6, 0, 0, 0));
    card.getChildren().add(footer);
    return card;
  }
}
