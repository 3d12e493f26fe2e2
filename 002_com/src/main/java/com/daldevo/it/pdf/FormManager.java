package com.daldevo.it.pdf;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntConsumer;

import xss.it.pdf.script.spi.JsEngine;
import xss.it.pdf.script.spi.JsEngineConfig;
import xss.it.pdf.script.spi.JsEngineProvider;

/**
 * Coordinates interactive forms, focus and script actions for a {@link CoreDocument}.
 */
public final class FormManager extends Observable implements Callbacks.Handler {

   private final CoreDocument document;
   private final FormListener listener;
   private final JsEngineProvider engineProvider;
   private final JsEngineConfig engineConfig;

   private FormState formState;
   private ScriptHost jsSession;
   private FormController formController;

   /**
    * Keyed by dictionary identity, so each page object gets exactly one CorePage wrapper, whatever
    * its content.
    */
   private final Map<PdfDictionary, CorePage> pageByDict = new IdentityHashMap<>();
   /**
    * Insertion order is kept, so disposal and forwarding visit controllers in the order they were
    * created.
    */
   private final Map<CorePage, Context> controllers = new LinkedHashMap<>();

   /**
    * Holds at most one host, the one with focus.
    */
   private final ListenerRef<AbstractSurfaceHost> focusHolder = new ListenerRef<>();

   private final List<AnnotationModel.Subtype> widgetTypes = List.of(AnnotationModel.Subtype.WIDGET);
   private boolean suspended;
   private boolean closed;

   /** Headless session with no script engine. */
   public FormManager(CoreDocument document) {
      // Without a listener every forward does nothing and scripting is never available.
      this(document, null, null, null);
   }

   public FormManager(CoreDocument document, FormListener listener, JsEngineProvider engineProvider, JsEngineConfig engineConfig) {
      this.document = document;
      this.listener = listener;
      this.engineProvider = engineProvider;
      this.engineConfig = engineConfig != null ? engineConfig : JsEngineConfig.DEFAULTS;
   }

   /** Tears the session down: controllers, focus, and document-level script scope. */
   public void dispose() {
      // closed is set first so requestFocus refuses during teardown. Focus is released before
      // controllers are cleared because releaseActive looks for the holder among them.
      closed = true;
      releaseActive();
      for (Context context : controllers.values()) {
         context.dispose();
      }
      controllers.clear();
      if (jsSession != null && jsSession.getDocument() != null) {
         jsSession.getDocument().close();
      }
      // Dropped after its handler is closed; a later getJsSession call creates a new scope.
      jsSession = null;
      close();
   }

   public CoreDocument getDocument() {
      return document;
   }

   /** Lazily builds the form sub-system on first access. */
   public FormState getFormState() {
      if (formState == null) {
         formState = new FormState(this, new AcroForm(document));
      }
      return formState;
   }

   /** Rebuilds the form sub-system from the given AcroForm. */
   public FormState resetFormState(AcroForm acroForm) {
      // Replaces the current state; the old one is not torn down here.
      formState = new FormState(this, acroForm);
      return formState;
   }

   public boolean isSuspended() {
      return suspended;
   }

   /** Marks the session as suspended. */
   public void suspend() {
      suspended = true;
   }

   /** Clears the suspended mark. */
   public void resume() {
      suspended = false;
   }

   /** Whether document scripting is wired: the listener exposes an engine and a provider is configured. */
   public boolean isScriptingAvailable() {
      // All three are required here, while the dialog and playback forwards need only the
      // listener's engine, so those work without a provider.
      return listener != null && listener.engine() != null && engineProvider != null;
   }

   /** The script engine the document listener exposes, or {@code null}. */
   public FormEngine getScriptEngine() {
      return listener != null ? listener.engine() : null;
   }

   /** Constructs a fresh engine from the configured provider. */
   public JsEngine createEngine() {
      // Needs a provider; the one-argument constructor leaves it null.
      return engineProvider.newEngine(engineConfig);
   }

   /** The shared document-level script scope; created on first use. */
   public ScriptHost getJsSession() {
      if (jsSession == null) {
         jsSession = ScriptHost.create(this);
      }
      return jsSession;
   }

   public List<AnnotationModel.Subtype> getWidgetTypes() {
      return widgetTypes;
   }

   /** The page wrapper at {@code index}, materializing and caching it on first use. */
   public CorePage getPage(int index) {
      // Out-of-range indexes and missing page dictionaries give null rather than throwing.
      if (index < 0 || index >= document.getPageCount()) {
         return null;
      }
      PdfDictionary dict = document.getPage(index);
      if (dict == null) {
         return null;
      }
      CorePage page = pageByDict.get(dict);
      if (page == null) {
         page = new CorePage(document, dict);
         pageByDict.put(dict, page);
         // The listener hears onPageCreated once per page object, when its wrapper is first made.
         if (listener != null) {
            listener.onPageCreated(index);
         }
      }
      return page;
   }

   /** The controller keyed by {@code page}, created and initialized on first use. */
   public Context getOrCreateController(CorePage page) {
      Context existing = findController(page);
      if (existing != null) {
         return existing;
      }
      // Registered before initialize runs, so lookups made during initialization find this
      // controller instead of creating a second one.
      Context context = new Context(this, page);
      controllers.put(page, context);
      context.setActive(true);
      context.initialize();
      return context;
   }

   /** The controller keyed by {@code page}, or {@code null} when none is registered. */
   public Context findController(CorePage page) {
      return page != null ? controllers.get(page) : null;
   }

   public Context getControllerAt(int index) {
      CorePage page = getPage(index);
      return page != null ? getOrCreateController(page) : null;
   }

   public CorePage getCurrentPage() {
      // The listener's current page is taken as a page index; out of range gives null.
      return listener != null ? getPage(listener.getCurrentPage()) : null;
   }

   public Context getFocusedController() {
      CorePage page = getCurrentPage();
      return page != null ? getOrCreateController(page) : null;
   }

   public int getPageCount() {
      return document.getPageCount();
   }

   public boolean hasFlag(int flag) {
      // Tests flag bits against the value getPermissions(true) returns: a value of 6 gives true
      // with flag 2 and false with flag 1.
      return (document.getPermissions(true) & flag) != 0;
   }

   /** Forwards {@code widget} to every registered controller. */
   public void forwardToControllers(AbstractSurfaceHost widget) {
      // Iterates a snapshot, so controllers added during forwarding don't disturb the loop and are
      // not forwarded to.
      for (Context context : controllers.values().toArray(Context[]::new)) {
         context.forward(widget);
      }
   }

   /**
    * @return the host currently holding focus, or {@code null}.
    */
   public AbstractSurfaceHost peekFocus() {
      return focusHolder.get();
   }

   /**
    * Asks to move focus to {@code next}. Succeeds at once when {@code next} already holds it;
    * otherwise the current focus must be released first.
    *
    * @param next the host to focus, or {@code null}
    * @return {@code true} when focus is now held by {@code next}.
    */
   public boolean requestFocus(AbstractSurfaceHost next) {
      if (closed) {
         return false;
      }
      // Re-requesting the current holder succeeds without running the readiness check again.
      if (focusHolder.refersTo(next)) {
         return true;
      }
      // The current holder must agree to let go; a veto leaves focus where it was.
      if (focusHolder.isSet()) {
         if (!releaseFocus()) {
            return false;
         }
      }
      // Passing null therefore releases focus but still reports false.
      if (next == null) {
         return false;
      }
      // A disabled context cannot take focus.
      if (!next.getContext().isEnabled()) {
         return false;
      }
      // Release callbacks may have handed focus to another host, which then keeps it.
      if (focusHolder.isSet()) {
         return false;
      }
      // This reference lets the later check see whether next was cleared while onFocusOf ran; it
      // is always dropped in finally.
      final ListenerRef<AbstractSurfaceHost> nextRef = new ListenerRef<>(next);
      try {
         if (!AbstractSurfaceHost.onFocusOf(next)) {
            return false;
         }
         if (focusHolder.isSet() || !nextRef.isSet()) {
            return false; // focus was taken or the target was cleared meanwhile
         }
         focusHolder.setTarget(next);
         return true;
      } finally {
         nextRef.clear();
      }
   }

   /**
    * Asks to move focus away from the host currently holding it.
    *
    * @return {@code true} when focus is fully released
    */
   public boolean releaseFocus() {
      if (!focusHolder.isSet()) {
         return false;
      }
      final ListenerRef<AbstractSurfaceHost> saved = new ListenerRef<>(focusHolder.get());
      try {
         // Focus is cleared before onBlurOf runs and is restored from the saved copy only on a
         // veto.
         focusHolder.clear();
         if (!AbstractSurfaceHost.onBlurOf(saved.get())) {
            focusHolder.copyFrom(saved);
            return false;
         }
         if (!saved.isSet()) {
            return false; // the saved host was cleared meanwhile
         }
         // Text fields and combo boxes report an empty value to the listener on losing focus.
         if (saved.get().getSubtype() == AnnotationModel.Subtype.WIDGET) {
            // Assumes every WIDGET-kind host is a FieldWidget; any other class throws
            // ClassCastException here.
            final FieldWidget field = (FieldWidget) saved.get();
            final FormField.FieldKind kind = field.getFieldKind();
            if (kind == FormField.FieldKind.TEXT_FIELD || kind == FormField.FieldKind.COMBO_BOX) {
               notifyListener(Chars.EMPTY, false);
            }
         }
         // Focus may have been taken again meanwhile.
         return !focusHolder.isSet();
      } finally {
         saved.clear();
      }
   }

   /** Releases focus when any controller holds the focused host. */
   private void releaseActive() {
      for (Context context : controllers.values().toArray(Context[]::new)) {
         // Reads the holder afresh for each controller and releases at most once.
         if (context.holdsWidget(peekFocus())) {
            releaseFocus();
            break;
         }
      }
   }

   /** Forwards {@code value} to the document listener. */
   private void notifyListener(Chars value, boolean temp) {
      if (listener != null) {
         listener.onFocusedTextChanged(value, temp);
      }
   }

   public Callbacks.Handler getHandler() {
      return this;
   }

   @Override
   public void killTimer(int timerId) {
      if (listener != null) {
         listener.killTimer(timerId);
      }
   }

   @Override
   public int setTimer(int intervalMillis, IntConsumer callback) {
      return listener != null ? listener.setTimer(intervalMillis, callback) : 0;
   }

   public FormController getFormController() {
      if (formController == null) {
         formController = new FormController(this);
      }
      return formController;
   }

   public void refreshWidget(AbstractSurfaceHost source) {
      if (source instanceof FieldWidget widget) {
         getFormState().fieldChanged(widget.getField());
      }
   }

   public void commitWidget(AbstractSurfaceHost source) {
      if (source instanceof FieldWidget widget) {
         final ListenerRef<AbstractSurfaceHost> guard = new ListenerRef<>(widget);
         try {
            final FormField field = widget.getField();
            final Chars entry = getFormState().formatValue(field);
            if (!guard.isSet()) {
               return; // the widget was cleared meanwhile
            }
            // A null entry stores nothing; notifyControllers runs only after a value was stored.
            if (entry != null) {
               getFormState().updateAppearances(field, entry);
               getFormState().notifyControllers(field);
            }
         } finally {
            guard.clear();
         }
      }
   }

   public void flush() {
      if (listener != null) {
         listener.onDone();
      }
   }

   public void openUri(PdfKey uri, int flags) {
      if (listener != null) {
         listener.openUri(uri, flags);
      }
   }

   public void goTo(int pageIndex, int fitType, float[] coords) {
      if (listener != null) {
         listener.goTo(pageIndex, fitType, coords);
      }
   }

   public void runNamedAction(PdfKey name) {
      if (listener != null) {
         listener.namedAction(name);
      }
   }

   public Chars emptyValue() {
      return Chars.EMPTY;
   }

   public Chars emptyString() {
      return Chars.EMPTY;
   }

   public boolean hasPendingChanges() {
      return false;
   }

   /** Forwards to the script engine; -1 when there is none. */
   public int showDialog(Chars text, Chars caption, int style, int option) {
      final FormEngine engine = getScriptEngine();
      if (engine == null) {
         return -1;
      }
      return engine.showDialog(text, caption, style, option);
   }

   /** Forwards to the script engine; -1 when there is none. */
   public int showInputDialog(Chars text, Chars caption, Chars initialValue, Chars label, boolean masked, byte[] buffer) {
      final FormEngine engine = getScriptEngine();
      if (engine == null) {
         return -1;
      }
      return engine.showInputDialog(text, caption, initialValue, label, masked, buffer);
   }

   /** Forwards to the script engine, if any. */
   public void playSound(int kind) {
      final FormEngine engine = getScriptEngine();
      if (engine != null) {
         engine.playSound(kind);
      }
   }

   /**
    * Reads a string from the script engine's transfer callback.
    *
    * @return the string, empty when the listener exposes no script engine.
    */
   public Chars browseForFile() {
      final FormEngine engine = getScriptEngine();
      if (engine == null) {
         return Chars.EMPTY;
      }
      return readAll(engine::browseForFile);
   }

   /** Forwards to the script engine, if any. */
   public void sendDocument(byte[] data, boolean interactive, Chars to, Chars subject, Chars cc, Chars bcc, Chars message) {
      final FormEngine engine = getScriptEngine();
      if (engine != null) {
         engine.sendDocument(data, interactive, to, subject, cc, bcc, message);
      }
   }

   /** Forwards to the script engine, if any. */
   public void printDocument(boolean interactive, int startPage, int endPage, boolean silent, boolean shrinkToFit, boolean asImage, boolean reverse, boolean annotations) {
      final FormEngine engine = getScriptEngine();
      if (engine != null) {
         engine.printDocument(interactive, startPage, endPage, silent, shrinkToFit, asImage, reverse, annotations);
      }
   }

   /** Forwards to the script engine, if any. */
   public void showPage(int page) {
      final FormEngine engine = getScriptEngine();
      if (engine != null) {
         engine.showPage(page);
      }
   }

   /**
    * Same as {@link #getFilePath()}.
    *
    * @return the string, empty when the listener exposes no script engine.
    */
   public Chars readTextFromStream() {
      final FormEngine engine = getScriptEngine();
      if (engine == null) {
         return Chars.EMPTY;
      }
      // Uses the engine's getFilePath like getFilePath(); browseForFile alone uses the engine's browseForFile.
      return readAll(engine::getFilePath);
   }

   /**
    * Reads a string from the script engine's other transfer callback.
    *
    * @return the string, empty when the listener exposes no script engine.
    */
   public Chars getFilePath() {
      final FormEngine engine = getScriptEngine();
      if (engine == null) {
         return Chars.EMPTY;
      }
      return readAll(engine::getFilePath);
   }

   /**
    * Drains a length-prefixed transfer, whose final byte is a null terminator.
    *
    * @param reader the transfer callback
    * @return the bytes without the terminator, empty when the transfer is empty
    */
   private static Chars readAll(ByteReader reader) {
      // Two-call protocol: a null buffer asks for the size including the terminator, then the
      // filled count comes back. Needed 6 with written 6 keeps 5 bytes; a count above needed or
      // below 1 gives empty.
      final int needed = reader.read(null);
      if (needed <= 0) {
         return Chars.EMPTY;
      }
      final byte[] buffer = new byte[needed];
      final int written = reader.read(buffer);
      if (written <= 0 || written > needed) {
         return Chars.EMPTY;
      }
      final byte[] script = new byte[written - 1]; // last byte is the null terminator
      System.arraycopy(buffer, 0, script, 0, script.length);
      return Chars.fromAnsi(PdfName.of(script));
   }

   /**
    * Passes {@code script} and {@code name} to the script engine, if any.
    *
    * @param script the script bytes
    * @param name the name
    */
   public void submitForm(byte[] data, Chars url) {
      final FormEngine engine = getScriptEngine();
      if (engine != null) {
         engine.submitForm(data, url);
      }
   }

   /** Whether the document's JavaScript name tree holds any script. */
   public boolean hasDocumentScripts() {
      final NameTree tree = NameTree.find(document, PdfKey.of("JavaScript"));
      return tree != null && tree.size() > 0;
   }

   /**
    * Runs every action held in the document's JavaScript name tree.
    */
   public void runDocumentScripts() {
      final NameTree tree = NameTree.find(document, PdfKey.of("JavaScript"));
      if (tree == null) {
         return;
      }
      // Entries that aren't dictionaries become empty actions, and missing names become empty.
      final int total = tree.size();
      for (int i = 0; i < total; i++) {
         final Chars[] name = new Chars[1];
         final PdfObject entry = tree.getEntry(i, name);
         runJsAction(new Action(entry instanceof PdfDictionary dict ? dict : null),
               name[0] != null ? name[0] : Chars.EMPTY);
      }
   }

   /**
    * Executes the catalog /OpenAction, when one is defined.
    *
    * @return {@code false} when there is no usable /OpenAction, else {@code true}.
    */
   public boolean runOpenAction() {
      final PdfDictionary root = document.getRootDictionary();
      if (root == null) {
         return false;
      }
      // A dictionary is looked up first, an array only when there is none.
      PdfObject open = root.getDictionary(OPEN_ACTION_KEY);
      if (open == null) {
         open = root.getArray(OPEN_ACTION_KEY);
      }
      if (open == null) {
         return false;
      }
      if (open instanceof PdfArray) {
         return true; // an explicit destination is not run here
      }
      if (!(open instanceof PdfDictionary)) {
         return false;
      }
      runAction(new Action((PdfDictionary) open));
      return true;
   }

   /**
    * Executes {@code action} and any action it chains to, document open sequence.
    *
    * @return {@code false} when a cycle was found in the chain.
    */
   public boolean runAction(Action action) {
      // A fresh identity set per call, so the same dictionary may run again in a later call.
      return runActionChain(action, newVisitedSet());
   }

   /**
    * Executes a JavaScript {@code action} against the shared document scope.
    *
    * @return {@code true} when the script was dispatched.
    */
   public boolean runJsAction(Action action, Chars name) {
      // Dispatched whenever the script is non-empty, without consulting isScriptingAvailable.
      if (action.type() == Action.Type.JAVASCRIPT) {
         final Chars script = action.javascript();
         if (!script.isEmpty()) {
            fireDocumentScript(name, script);
            return true;
         }
      }
      return false;
   }

   /**
    * Executes {@code action} and any action it chains to, document event.
    *
    * @return {@code false} when a cycle was found in the chain.
    */
   public boolean runEventAction(Action action, AdditionalActions.EventType event) {
      return runEventActionChain(action, event, newVisitedSet());
   }

   /**
    * Executes a JavaScript {@code action} for a field {@code event}, delivering the
    * field's event state to the handler.
    */
   public void dispatchFieldEvent(Action action, AdditionalActions.EventType event, FormField field, FieldState state) {
      if (!isScriptingAvailable() || action.type() != Action.Type.JAVASCRIPT) {
         return;
      }
      final Chars script = action.javascript();
      if (!script.isEmpty()) {
         fireFieldEvent(field, event, state, script);
      }
   }

   /**
    * Executes a /GoTo or /URI {@code action} for a user event.
    *
    * @param actionEvent the value passed on for /URI actions
    * @return {@code true} when the action ran.
    */
   public boolean runActionForEvent(Action action, AdditionalActions.EventType event, int actionEvent) {
      // Only user events run anything; actionEvent reaches openUri as the type passed to the
      // listener.
      if (!AdditionalActions.isInteractive(event)) {
         return false;
      }
      switch (action.type()) {
         case GO_TO -> {
            goToAction(action);
            return true;
         }
         case URI -> {
            openUri(action, actionEvent);
            return true;
         }
         default -> {
            return false;
         }
      }
   }

   /**
    * Passes the page, type and coordinates of {@code dest} to the document listener.
    *
    * @return always {@code true}.
    */
   public boolean goToDestination(DestinationAction dest) {
      final float[] rect = dest.getCoordinates();
      goTo(dest.getPageNumber(document), dest.getTypeIndex(), rect);
      return true;
   }

   /**
    * Same as {@link #runEventAction}.
    */
   public boolean runEventActionDeferred(Action action, AdditionalActions.EventType event) {
      return runEventAction(action, event);
   }

   /**
    * Executes {@code action} and any action it chains to for a field event.
    */
   public boolean runFieldActionDeferred(Action action, AdditionalActions.EventType event, FormField field, FieldState state) {
      // Uses the field chain, which also stops once a script removes the field.
      return runFieldChain(action, event, field, state, newVisitedSet());
   }

   private static Set<PdfDictionary> newVisitedSet() {
      return Collections.newSetFromMap(new IdentityHashMap<>());
   }

   /** Runs the document open sequence for one action and its ordered children. */
   private boolean runActionChain(Action action, Set<PdfDictionary> visited) {
      final PdfDictionary dict = action.dictionary();
      // The set compares by identity. A dictionary seen twice, even through two branches with no
      // real loop, stops the chain and returns false up through every parent.
      if (visited.contains(dict)) {
         return false; // cyclic chain
      }
      visited.add(dict);
      // The parent runs before its children. Without scripting, JavaScript entries are skipped but
      // their children still run.
      if (action.type() == Action.Type.JAVASCRIPT) {
         if (isScriptingAvailable()) {
            final Chars script = action.javascript();
            if (!script.isEmpty()) {
               fireDocumentScript(Chars.EMPTY, script);
            }
         }
      } else {
         runNonJsAction(action, AdditionalActions.EventType.DOCUMENT_OPEN);
      }
      final int count = action.nextCount();
      for (int i = 0; i < count; i++) {
         if (!runActionChain(action.nextAction(i), visited)) {
            return false;
         }
      }
      return true;
   }

   /** Runs the document {@code event} action for one action and its ordered children. */
   private boolean runEventActionChain(Action action, AdditionalActions.EventType event, Set<PdfDictionary> visited) {
      final PdfDictionary dict = action.dictionary();
      if (visited.contains(dict)) {
         return false;
      }
      visited.add(dict);
      if (action.type() == Action.Type.JAVASCRIPT) {
         if (isScriptingAvailable()) {
            final Chars script = action.javascript();
            if (!script.isEmpty()) {
               fireDocumentEvent(event, script);
            }
         }
      } else {
         runNonJsAction(action, event);
      }
      final int count = action.nextCount();
      for (int i = 0; i < count; i++) {
         if (!runEventActionChain(action.nextAction(i), event, visited)) {
            return false;
         }
      }
      return true;
   }

   /** Whether the form still has a field for {@code dict}. */
   private boolean hasControllerFor(PdfDictionary dict) {
      return getFormState().getForm().getFieldFor(dict) != null;
   }

   /** Runs the field {@code event} action for one action and its ordered children. */
   private boolean runFieldChain(Action action, AdditionalActions.EventType event, FormField field, FieldState state, Set<PdfDictionary> visited) {
      final PdfDictionary dict = action.dictionary();
      if (visited.contains(dict)) {
         return false;
      }
      visited.add(dict);
      if (action.type() == Action.Type.JAVASCRIPT) {
         if (isScriptingAvailable()) {
            final Chars script = action.javascript();
            if (!script.isEmpty()) {
               fireFieldEvent(field, event, state, script);
               // the script may have removed the field
               if (!hasControllerFor(field.getFieldDict())) {
                  // Stops before the children, so they never run against a removed field.
                  return false;
               }
            }
         }
      } else {
         runNonJsAction(action, event);
      }
      final int count = action.nextCount();
      for (int i = 0; i < count; i++) {
         if (!runFieldChain(action.nextAction(i), event, field, state, visited)) {
            return false;
         }
      }
      return true;
   }

   /** Dispatches one non-JavaScript action appropriate to {@code event}. */
   private void runNonJsAction(Action action, AdditionalActions.EventType event) {
      // URI and SubmitForm run only for user events; GoTo, Hide, Named and ResetForm run for any
      // event.
      switch (action.type()) {
         case GO_TO -> goToAction(action);
         case URI -> {
            if (AdditionalActions.isInteractive(event)) {
               openUri(action, 0);
            }
         }
         case HIDE -> hideAction(action);
         case NAMED -> namedAction(action);
         case SUBMIT_FORM -> {
            if (AdditionalActions.isInteractive(event)) {
               submitAction(action);
            }
         }
         case RESET_FORM -> resetAction(action);
         default -> {
            // Other kinds are ignored.
         }
      }
   }

   /** Performs /GoTo by going to the resolved destination. */
   private void goToAction(Action action) {
      goToDestination(action.destination(document));
   }

   /** Performs /URI by passing the resolved target and {@code type} to the listener. */
   private void openUri(Action action, int type) {
      openUri(action.uri(document), type);
   }

   /** Performs /Named by passing the action's name to the listener. */
   private void namedAction(Action action) {
      runNamedAction(action.namedAction());
   }

   /** Performs /Hide over the whole form. */
   private boolean hideAction(Action action) {
      if (getFormState().applyHide(action)) {
         // A hide that applies suspends the whole session.
         suspend();
         return true;
      }
      return false;
   }

   /** Performs /SubmitForm over the whole form. */
   private boolean submitAction(Action action) {
      return getFormState().applySubmit(action);
   }

   /** Performs /ResetForm over the whole form. */
   private void resetAction(Action action) {
      getFormState().applyReset(action);
   }

   /**
    * Fires a field {@code event} to the shared document scope.
    *
    * @param field the field the event applies to
    * @param event the field event identifier
    * @param state the mutable event state, updated in place
    * @param script the action script to run
    */
   private void fireFieldEvent(FormField field, AdditionalActions.EventType event, FieldState state, Chars script) {
      // Mirror the mutable state through local slots so script writes propagate back.
      final Chars[] value = {state.value};
      final Chars[] change = {state.change};
      final int[] selStart = {state.selStart};
      final int[] selEnd = {state.selEnd};
      final boolean[] accepted = {state.accepted};
      try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(getJsSession())) {
         final EventHandler handler = scope.handler();
         // The event hook is called before execute receives the script. Only the eight field
         // events listed are accepted; any other throws IllegalStateException.
         switch (event) {
            case CURSOR_ENTER -> handler.onFieldMouseEnter(state.shiftDown, state.ctrlDown, field);
            case CURSOR_EXIT -> handler.onFieldMouseExit(state.shiftDown, state.ctrlDown, field);
            case BUTTON_DOWN -> handler.onFieldMouseDown(state.shiftDown, state.ctrlDown, field);
            case BUTTON_UP -> handler.onFieldMouseUp(state.shiftDown, state.ctrlDown, field);
            case GET_FOCUS -> handler.onFieldFocus(state.shiftDown, state.ctrlDown, field, value);
            case LOSE_FOCUS -> handler.onFieldBlur(state.shiftDown, state.ctrlDown, field, value);
            case KEY_STROKE -> handler.onFieldKeystroke(change, state.changeEx, state.willCommit, state.shiftDown, selStart, selEnd, state.ctrlDown, field, value, state.formatted, state.keyRejectable, accepted);
            case VALIDATE -> handler.onFieldValidate(change, state.changeEx, state.willCommit, state.shiftDown, state.ctrlDown, field, value, accepted);
            default -> throw new IllegalStateException("NOTREACHED: " + event);
         }
         handler.execute(script);
      }
      // Written back only after the scope closes normally; if the handler throws, state keeps its
      // old values.
      state.value = value[0];
      state.change = change[0];
      state.selStart = selStart[0];
      state.selEnd = selEnd[0];
      state.accepted = accepted[0];
   }

   /** Fires a document-level script to the shared document scope. */
   private void fireDocumentScript(Chars name, Chars script) {
      try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(getJsSession())) {
         scope.handler().onDocOpen(name);
         scope.handler().execute(script);
      }
   }

   /** Fires a document-level {@code event} to the shared document scope. */
   private void fireDocumentEvent(AdditionalActions.EventType event, Chars script) {
      try (ScriptHost.JsSessionScope scope = new ScriptHost.JsSessionScope(getJsSession())) {
         final EventHandler handler = scope.handler();
         // Only the nine page and document events listed are accepted; any other throws
         // IllegalStateException.
         switch (event) {
            case OPEN_PAGE -> handler.onPageOpen();
            case CLOSE_PAGE -> handler.onPageClose();
            case CLOSE_DOCUMENT -> handler.onDocWillClose();
            case SAVE_DOCUMENT -> handler.onDocWillSave();
            case DOCUMENT_SAVED -> handler.onDocDidSave();
            case PRINT_DOCUMENT -> handler.onDocWillPrint();
            case DOCUMENT_PRINTED -> handler.onDocDidPrint();
            case PAGE_VISIBLE -> handler.onPageInView();
            case PAGE_INVISIBLE -> handler.onPageOutView();
            default -> throw new IllegalStateException("NOTREACHED: " + event);
         }
         handler.execute(script);
      }
   }

   /** Pull-source that fills a listener-provided buffer, returning the bytes required. */
   @FunctionalInterface
   interface ByteReader {
      /**
       * Called first with null to query the size, then with a buffer to fill; returns a byte count
       * either way.
       */
      int read(byte[] buffer);
   }

   /** The first page carrying {@code dict} in its {@code /Annots}, or -1. */
   int findPageIndex(PdfDictionary dict) {
      // Matches by identity, not content. Pages without /Annots are skipped and the lowest page
      // index wins.
      final int pages = document.getPageCount();
      for (int i = 0; i < pages; i++) {
         final PdfDictionary page = document.getPage(i);
         if (page == null) {
            continue;
         }
         final PdfArray annots = page.getArray(ANNOTS_KEY);
         if (annots == null) {
            continue;
         }
         final int total = annots.size();
         for (int j = 0; j < total; j++) {
            if (annots.getDictionaryAt(j) == dict) {
               return i;
            }
         }
      }
      return -1;
   }

   private static final PdfKey OPEN_ACTION_KEY = PdfKey.of("OpenAction");
   private static final PdfKey ANNOTS_KEY = PdfKey.of("Annots");
}
