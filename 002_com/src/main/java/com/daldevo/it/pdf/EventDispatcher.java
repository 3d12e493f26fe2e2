/*
 * Holds the state of one script event at a time and runs scripts against it for the host runtime.
 * Each on* callback first calls beginEvent, which resets every field to its default, and then
 * stores the event type, target name, modifier flags and the caller's arrays. execute then runs a
 * script, and the getters and setters let that script read the event and write results back. Array
 * fields keep caller arrays by reference; when an event supplies none, the single-element fallback
 * arrays take the reads and writes. An on* call must come before execute, because execute builds
 * its event key from the current target name and type.
 */
package com.daldevo.it.pdf;

import java.util.Optional;

import xss.it.pdf.script.spi.JsObjectType;

public final class EventDispatcher implements EventHandler {
  /**
   * Runs scripts, tracks which event keys are in progress and creates the host objects that
   * createEventObject returns.
   */
  private final JsRuntime host;
  /**
   * Fetched once from host.getEngine() in the constructor and attached to every document object
   * that createEventObject builds.
   */
  private final FormManager formManager;

  /**
   * kUnknown is the type before any callback has run; getEventName and getEventCategory map it to
   * an empty name.
   */
  public enum EventType {
    kUnknown,
    kDocOpen,
    kDocWillPrint,
    kDocDidPrint,
    kDocWillSave,
    kDocDidSave,
    kDocWillClose,
    kPageOpen,
    kPageClose,
    kPageInView,
    kPageOutView,
    kFieldMouseDown,
    kFieldMouseUp,
    kFieldMouseEnter,
    kFieldMouseExit,
    kFieldFocus,
    kFieldBlur,
    kFieldKeystroke,
    kFieldValidate,
    kFieldCalculate,
    kFieldFormat,
    kExternalExec,
  }

  private EventType type;
  /**
   * True only while execute is running, so a script that calls execute again gets kBusyError
   * instead of a nested run.
   */
  private boolean busy;
  /**
   * Set by beginEvent and cleared only when execute reaches endEvent.
   */
  private boolean pending;
  /**
   * The caller's array for events that carry a field value, and null for all others, so getValue
   * and setValue need hasValue to be true first.
   */
  private Chars[] value;
  private Chars sourceName;
  private Chars targetName;
  // Backing storage used when the event does not supply its own array.
  private final Chars[] fallbackChange;
  private Chars changeEx;
  private Chars[] change;
  /**
   * Stays at -1 after beginEvent; only keystroke and format events set it to 0.
   */
  private int keyIndex;
  private boolean willCommit;
  private boolean shiftDown;
  private boolean ctrlDown;
  /**
   * These fallback arrays let the selection getters and setters work for events that pass no
   * arrays; in that case they read 0.
   */
  private final int[] defaultSelectionStart;
  private final int[] defaultSelectionEnd;
  private int[] selectionStarts;
  private int[] selectionEnds;
  private boolean formatted;
  private boolean keyRejectable;
  /**
   * Fallback for isAccepted and setAccepted when an event passes no accepted array, so the flag
   * reads false by default.
   */
  private final boolean[] defaultAccepted;
  private boolean[] accepted;

  /**
   * Starts in kUnknown with empty names and a keyIndex of -1, which are the same values beginEvent
   * sets.
   */
  public EventDispatcher(JsRuntime host) {
    this.type = EventType.kUnknown;
    this.sourceName = Chars.EMPTY;
    this.targetName = Chars.EMPTY;
    this.fallbackChange = new Chars[] {Chars.EMPTY};
    this.changeEx = Chars.EMPTY;
    this.keyIndex = -1;
    this.defaultSelectionStart = new int[] {0};
    this.defaultSelectionEnd = new int[] {0};
    this.defaultAccepted = new boolean[] {false};
    this.host = host;
    this.formManager = host.getEngine();
  }

  @Override
  public Optional<ScriptHost.ErrorResult> execute(Chars script) {
    // Checked before anything else, so a reentrant call returns at once and never touches the
    // event key.
    if (busy) {
      return Optional.of(
          new ScriptHost.ErrorResult(
              1, 1, JsErrors.errorMessage(JsErrors.ErrorCode.kBusyError)));
    }

    // Set before the try so that the finally block clears it on every return path, including the
    // duplicate-event return.
    busy = true;
    try {
      // The same event may not run again while it is already being handled.
      JsRuntime.EventKey key =
          new JsRuntime.EventKey(this.getTargetName(), this.getEventType());
      // On this path the key was never started, so it is not finished, and endEvent is not called.
      if (!host.startEvent(key)) {
        return Optional.of(
            new ScriptHost.ErrorResult(
                1, 1, JsErrors.errorMessage(JsErrors.ErrorCode.kDuplicateEventError)));
      }

      Optional<ScriptHost.ErrorResult> result = Optional.empty();
      // An empty script is not run, so the result stays empty. The event key is still
      // started and finished, and the event is still ended.
      if (script.length() > 0) {
        // An exception from executeScript skips the two calls below; only busy is cleared, by the
        // finally block.
        result = host.executeScript(script);
      }

      // Releasing the key lets the same target name and event type be handled again later.
      host.finishEvent(key);
      this.endEvent();
      return result;
    } finally {
      busy = false;
    }
  }

  public FormManager getFormManager() {
    return this.formManager;
  }

  public FormFieldObject getSourceFieldObject() {
    return this.createEventObject(this.getSourceName());
  }

  public FormFieldObject getTargetFieldObject() {
    return this.createEventObject(this.getTargetName());
  }

  /**
   * Creates a dynamic document object and a field object through the host, attaches formManager to
   * the document and only then opens the field by name against it. Returns null if the host cannot
   * create either object. Each call builds new objects.
   */
  private FormFieldObject createEventObject(Chars fieldName) {
    Object docValue = host.newClassObject(JsDocument.getObjectId(), JsObjectType.DYNAMIC);
    if (docValue == null) {
      return null;
    } else {
      Object fieldValue = host.newClassObject(FormFieldObject.getClassId(), JsObjectType.DYNAMIC);
      if (fieldValue == null) {
        return null;
      } else {
        JsDocument doc = (JsDocument) host.getHostObject(docValue);
        doc.attachForm(this.getFormManager());
        FormFieldObject field = (FormFieldObject) host.getHostObject(fieldValue);
        field.open(doc, fieldName);
        return field;
      }
    }
  }

  @Override
  public void onDocOpen(Chars name) {
    this.beginEvent(EventType.kDocOpen);
    // Set after beginEvent, which clears targetName to EMPTY.
    this.targetName = name;
  }

  @Override
  public void onDocWillPrint() {
    this.beginEvent(EventType.kDocWillPrint);
  }

  @Override
  public void onDocDidPrint() {
    this.beginEvent(EventType.kDocDidPrint);
  }

  @Override
  public void onDocWillSave() {
    this.beginEvent(EventType.kDocWillSave);
  }

  @Override
  public void onDocDidSave() {
    this.beginEvent(EventType.kDocDidSave);
  }

  @Override
  public void onDocWillClose() {
    this.beginEvent(EventType.kDocWillClose);
  }

  @Override
  public void onPageOpen() {
    this.beginEvent(EventType.kPageOpen);
  }

  @Override
  public void onPageClose() {
    this.beginEvent(EventType.kPageClose);
  }

  @Override
  public void onPageInView() {
    this.beginEvent(EventType.kPageInView);
  }

  @Override
  public void onPageOutView() {
    this.beginEvent(EventType.kPageOutView);
  }

  @Override
  public void onFieldMouseEnter(boolean shiftDown, boolean ctrlDown, FormField field) {
    // beginEvent must come first, because it clears the flags and the target name that are set
    // below.
    this.beginEvent(EventType.kFieldMouseEnter);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
  }

  @Override
  public void onFieldMouseExit(boolean shiftDown, boolean ctrlDown, FormField field) {
    this.beginEvent(EventType.kFieldMouseExit);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
  }

  @Override
  public void onFieldMouseDown(boolean shiftDown, boolean ctrlDown, FormField field) {
    this.beginEvent(EventType.kFieldMouseDown);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
  }

  @Override
  public void onFieldMouseUp(boolean shiftDown, boolean ctrlDown, FormField field) {
    this.beginEvent(EventType.kFieldMouseUp);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
  }

  @Override
  public void onFieldFocus(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value) {
    // The value array is kept by reference, so a script's setValue writes into the caller's array.
    this.beginEvent(EventType.kFieldFocus);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
    this.value = value;
  }

  @Override
  public void onFieldBlur(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value) {
    this.beginEvent(EventType.kFieldBlur);
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
    this.value = value;
  }

  @Override
  public void onFieldKeystroke(
      Chars[] change,
      Chars changeEx,
      boolean willCommit,
      boolean shiftDown,
      int[] selectionStarts,
      int[] selectionEnds,
      boolean ctrlDown,
      FormField field,
      Chars[] value,
      boolean formatted,
      boolean keyRejectable,
      boolean[] accepted) {
    this.beginEvent(EventType.kFieldKeystroke);
    this.keyIndex = 0;
    // The arrays are kept by reference. setChange, setValue, setAccepted and the selection setters
    // write index 0 of the caller's arrays, so the caller sees the script's changes.
    this.change = change;
    this.changeEx = changeEx;
    this.willCommit = willCommit;
    this.shiftDown = shiftDown;
    this.selectionStarts = selectionStarts;
    this.selectionEnds = selectionEnds;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
    this.value = value;
    this.formatted = formatted;
    this.keyRejectable = keyRejectable;
    this.accepted = accepted;
  }

  @Override
  public void onFieldValidate(
      Chars[] change,
      Chars changeEx,
      boolean willCommit,
      boolean shiftDown,
      boolean ctrlDown,
      FormField field,
      Chars[] value,
      boolean[] accepted) {
    // The selection arrays stay null and keyIndex stays -1, so selection reads and writes go to
    // the fallback arrays.
    this.beginEvent(EventType.kFieldValidate);
    this.change = change;
    this.changeEx = changeEx;
    this.willCommit = willCommit;
    this.shiftDown = shiftDown;
    this.ctrlDown = ctrlDown;
    this.targetName = field.getFullyQualifiedName();
    this.value = value;
    this.accepted = accepted;
  }

  @Override
  public void onFieldCalculate(
      FormField source,
      FormField target,
      Chars[] value,
      boolean[] accepted) {
    // For calculate events, shift and ctrl stay false, and change uses the fallback array.
    this.beginEvent(EventType.kFieldCalculate);
    // source may be null, and sourceName then stays EMPTY. target must not be null.
    if (source != null) {
      this.sourceName = source.getFullyQualifiedName();
    }

    this.targetName = target.getFullyQualifiedName();
    this.value = value;
    this.accepted = accepted;
  }

  @Override
  public void onFieldFormat(FormField target, Chars[] value) {
    this.beginEvent(EventType.kFieldFormat);
    // Format events report keyIndex 0 and formatted true. They pass no accepted array, so
    // isAccepted reads the fallback, which is false unless a script sets it.
    this.keyIndex = 0;
    this.targetName = target.getFullyQualifiedName();
    this.value = value;
    this.formatted = true;
  }

  @Override
  public void onExternalExec() {
    // Only the type is set; the names stay EMPTY.
    this.beginEvent(EventType.kExternalExec);
  }

  /**
   * Resets all event state, including the contents of the fallback arrays, so a value a script
   * wrote in one event cannot show through in the next. For example, setChange("x") during
   * kDocOpen writes fallbackChange[0], and the next beginEvent sets it back to EMPTY.
   */
  private void beginEvent(EventType type) {
    this.type = type;
    this.targetName = Chars.EMPTY;
    this.sourceName = Chars.EMPTY;
    this.change = null;
    this.fallbackChange[0] = Chars.EMPTY;
    this.changeEx = Chars.EMPTY;
    this.keyIndex = -1;
    this.willCommit = false;
    this.shiftDown = false;
    this.ctrlDown = false;
    this.selectionStarts = null;
    this.defaultSelectionStart[0] = 0;
    this.selectionEnds = null;
    this.defaultSelectionEnd[0] = 0;
    this.formatted = false;
    this.value = null;
    this.keyRejectable = false;
    this.accepted = null;
    this.defaultAccepted[0] = false;
    this.pending = true;
  }

  private void endEvent() {
    this.pending = false;
  }

  public EventType getEventType() {
    return this.type;
  }

  /**
   * True only for mouse down, mouse up and keystroke; focus, enter, exit and all other types count
   * as not interactive.
   */
  public boolean isInteractive() {
    switch (this.type) {
      case kFieldMouseDown:
      case kFieldMouseUp:
      case kFieldKeystroke:
        return true;
      default:
        return false;
    }
  }

  public Chars getChange() {
    // Reads index 0 of the event's array, or of fallbackChange when none was supplied. A
    // zero-length array from the event throws ArrayIndexOutOfBoundsException.
    return (this.change != null ? this.change : this.fallbackChange)[0];
  }

  /**
   * Writes through to the caller's change array when one was supplied, otherwise to
   * fallbackChange, which the next beginEvent clears.
   */
  public void setChange(Chars value) {
    (this.change != null ? this.change : this.fallbackChange)[0] = value;
  }

  public Chars getChangeEx() {
    return this.changeEx;
  }

  public Chars getSourceName() {
    return this.sourceName;
  }

  public Chars getTargetName() {
    return this.targetName;
  }

  public int getKeyIndex() {
    return this.keyIndex;
  }

  public boolean isKeyRejectable() {
    return this.keyRejectable;
  }

  public boolean isWillCommit() {
    return this.willCommit;
  }

  public boolean isShiftDown() {
    return this.shiftDown;
  }

  /**
   * Document open and page open both map to "Open", and getEventCategory tells them apart.
   * kUnknown falls to the default and yields an empty name.
   */
  public PdfName getEventName() {
    switch (this.type) {
      case kDocOpen:
        return PdfName.ofAscii("Open");
      case kDocWillPrint:
        return PdfName.ofAscii("WillPrint");
      case kDocDidPrint:
        return PdfName.ofAscii("DidPrint");
      case kDocWillSave:
        return PdfName.ofAscii("WillSave");
      case kDocDidSave:
        return PdfName.ofAscii("DidSave");
      case kDocWillClose:
        return PdfName.ofAscii("WillClose");
      case kPageOpen:
        return PdfName.ofAscii("Open");
      case kPageClose:
        return PdfName.ofAscii("Close");
      case kPageInView:
        return PdfName.ofAscii("InView");
      case kPageOutView:
        return PdfName.ofAscii("OutView");
      case kFieldMouseDown:
        return PdfName.ofAscii("Mouse Down");
      case kFieldMouseUp:
        return PdfName.ofAscii("Mouse Up");
      case kFieldMouseEnter:
        return PdfName.ofAscii("Mouse Enter");
      case kFieldMouseExit:
        return PdfName.ofAscii("Mouse Exit");
      case kFieldFocus:
        return PdfName.ofAscii("Focus");
      case kFieldBlur:
        return PdfName.ofAscii("Blur");
      case kFieldKeystroke:
        return PdfName.ofAscii("Keystroke");
      case kFieldValidate:
        return PdfName.ofAscii("Validate");
      case kFieldCalculate:
        return PdfName.ofAscii("Calculate");
      case kFieldFormat:
        return PdfName.ofAscii("Format");
      case kExternalExec:
        return PdfName.ofAscii("Exec");
      default:
        return PdfName.ofAscii("");
    }
  }

  public PdfName getEventCategory() {
    switch (this.type) {
      case kDocOpen:
      case kDocWillPrint:
      case kDocDidPrint:
      case kDocWillSave:
      case kDocDidSave:
      case kDocWillClose:
        return PdfName.ofAscii("Doc");
      case kPageOpen:
      case kPageClose:
      case kPageInView:
      case kPageOutView:
        return PdfName.ofAscii("Page");
      case kFieldMouseDown:
      case kFieldMouseUp:
      case kFieldMouseEnter:
      case kFieldMouseExit:
      case kFieldFocus:
      case kFieldBlur:
      case kFieldKeystroke:
      case kFieldValidate:
      case kFieldCalculate:
      case kFieldFormat:
        return PdfName.ofAscii("Field");
      case kExternalExec:
        return PdfName.ofAscii("External");
      default:
        return PdfName.ofAscii("");
    }
  }

  /**
   * Reads the caller's flag for validate, keystroke and calculate events, otherwise the fallback,
   * which beginEvent resets to false.
   */
  public boolean isAccepted() {
    return (this.accepted != null ? this.accepted : this.defaultAccepted)[0];
  }

  public void setAccepted(boolean accepted) {
    (this.accepted != null ? this.accepted : this.defaultAccepted)[0] = accepted;
  }

  /**
   * Reads the caller's array only for keystroke events and 0 for all others; an empty caller array
   * throws ArrayIndexOutOfBoundsException.
   */
  public int getSelectionStart() {
    return (this.selectionStarts != null ? this.selectionStarts : this.defaultSelectionStart)[0];
  }

  public int getSelectionEnd() {
    return (this.selectionEnds != null ? this.selectionEnds : this.defaultSelectionEnd)[0];
  }

  public boolean isCtrlDown() {
    return this.ctrlDown;
  }

  public boolean hasValue() {
    return this.value != null;
  }

  /**
   * Call hasValue first; value is null for events that supply none.
   */
  public Chars getValue() {
    return this.value[0];
  }

  /**
   * Has the same precondition as getValue: with no value array this throws NullPointerException.
   * Otherwise the write lands in the caller's array.
   */
  public void setValue(Chars value) {
    this.value[0] = value;
  }

  public boolean isFormatted() {
    return this.formatted;
  }

  /**
   * Writes to the caller's array only for keystroke events, otherwise to the fallback, which the
   * next beginEvent resets to 0.
   */
  public void setSelectionStart(int value) {
    (this.selectionStarts != null ? this.selectionStarts : this.defaultSelectionStart)[0] = value;
  }

  public void setSelectionEnd(int value) {
    (this.selectionEnds != null ? this.selectionEnds : this.defaultSelectionEnd)[0] = value;
  }
}
