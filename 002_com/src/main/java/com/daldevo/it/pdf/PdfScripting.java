package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.IntConsumer;
import java.util.function.Supplier;

import xss.it.pdf.geom.PdfPoint;
import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.script.PdfScriptHost;
import xss.it.pdf.script.PdfScriptOptions;
import xss.it.pdf.script.spi.JsEngineConfig;
import xss.it.pdf.script.spi.JsEngineProvider;

/**
 * Per-document JavaScript support: finds the JavaScript engine, owns the
 * document's form session, bridges the {@code PdfScriptHost} to the
 * engine's callbacks and fires additional actions.
 */
public final class PdfScripting {

	private static final PdfKey ADDITIONAL_ACTIONS = PdfKey.of("AA");
	private static final Object LOCK = new Object();
	/**
	 * Starts false on every thread.
	 */
	private static final ThreadLocal<Boolean> inScriptCallback = ThreadLocal.withInitial(() -> Boolean.FALSE);

	/**
	 * Finds the engine, creates and attaches the form session.
	 *
	 * @throws PdfStateException when scripting is already enabled or no
	 *                           JavaScript engine is available
	 */
	public static FormManager enableScripting(CoreDocument document, PdfScriptOptions options) {
		// The per-document cache is keyed by LOCK and also serves as the monitor, so two
		// concurrent enables on one document cannot both create a session.
		var cache = document.getCache(LOCK);
		synchronized (cache) {
			if (cache.containsKey("session")) {
				throw new PdfStateException("scripting is already enabled for this document");
			}
			// An engine given in the options takes precedence over one found by ServiceLoader.
			var engine = options.engine() != null ? options.engine() : findEngine();
			if (engine == null) {
				throw new PdfStateException("no JavaScript engine is available: put the jux-pdf-js"
						+ " module on the module or class path, or pass one with PdfScriptOptions.engine(...)");
			}
			var bridge = new ScriptHostBridge(options.host());
			var session = new FormManager(document, bridge, engine,
					new JsEngineConfig(options.instructionBudget(), options.maxStackDepth()));
			cache.put("session", session);
			return session;
		}
	}

	private static JsEngineProvider findEngine() {
		// The first provider the ServiceLoader yields is used; null when none is found.
		return ServiceLoader.load(JsEngineProvider.class).findFirst().orElse(null);
	}

	/**
	 * The document's session, or {@code null} when scripting is not enabled.
	 */
	public static FormManager getSession(CoreDocument document) {
		return (FormManager) document.getCache(LOCK).get("session");
	}

	/**
	 * The document's session.
	 *
	 * @throws PdfStateException when scripting is not enabled
	 */
	public static FormManager requireSession(CoreDocument document) {
		var session = getSession(document);
		if (session == null) {
			throw new PdfStateException("scripting is not enabled for this document;"
					+ " call enableScripting first");
		}
		return session;
	}

	/** Releases the session and its engine; no-op when scripting is off. */
	public static void disableScripting(CoreDocument document) {
		// Removing before dispose means a later getSession already returns null.
		var session = (FormManager) document.getCache(LOCK).remove("session");
		if (session != null) {
			session.dispose();
		}
	}

	/** Whether the calling thread is inside a script callback. */
	static boolean isRunningScript() {
		return inScriptCallback.get();
	}

	/** Runs the document-level scripts, when there are any, and then the open action. */
	public static void openDocument(CoreDocument document) {
		var session = requireSession(document);
		// Document-level scripts run before the open action, so the action can use what they
		// define.
		if (session.hasDocumentScripts()) {
			session.runDocumentScripts();
		}
		session.runOpenAction();
	}

	/** Runs the root dictionary's additional action for the given trigger, if present. */
	public static void fireDocumentAction(CoreDocument document, PdfActionTrigger trigger) {
		// Throws when scripting is off, even for a document without a root dictionary.
		var session = requireSession(document);
		var root = document.getRootDictionary();
		if (root == null) {
			return;
		}
		var additional = new AdditionalActions(root.getDictionary(ADDITIONAL_ACTIONS));
		var eventType = toActionKey(trigger);
		if (additional.has(eventType)) {
			session.runEventAction(additional.action(eventType), eventType);
		}
	}

	/** Runs the page's open or close action, if the page has a session and the action. */
	public static void firePageAction(CoreDocument document, int pageIndex, boolean open) {
		var session = requireSession(document);
		// Pages without a page session are skipped silently.
		if (session.getControllerAt(pageIndex) == null) {
			return;
		}
		var page = document.getPage(pageIndex);
		var additional = new AdditionalActions(page.getDictionary(ADDITIONAL_ACTIONS));
		var eventType = open ? AdditionalActions.EventType.OPEN_PAGE : AdditionalActions.EventType.CLOSE_PAGE;
		if (additional.has(eventType)) {
			session.runEventAction(additional.action(eventType), eventType);
		}
	}

	/** Maps device coordinates to page space. */
	private static PdfPoint toPagePoint(CorePage page, float x, float y) {
		// Applies the inverse of the page view matrix, undoing the page-to-device mapping.
		PointF point = page.getDefaultTransform().invert().transformPoint(new PointF(x, y));
		return new PdfPoint(point.getX(), point.getY());
	}

	private static Context pageSession(CoreDocument document, int pageIndex) {
		return requireSession(document).getControllerAt(pageIndex);
	}

	// Only the low three modifier bits are passed on.
	public static boolean onMouseMove(CoreDocument document, int pageIndex, float x, float y, int modifiers) {
		var session = pageSession(document, pageIndex);
		// The mask keeps bits 0 to 2: modifiers 0x0F become 7.
		return session != null && session.mouseMove(modifiers & 7, toPagePoint(session.getPage(), x, y));
	}

	public static boolean onMouseDown(CoreDocument document, int pageIndex, float x, float y, int modifiers) {
		var session = pageSession(document, pageIndex);
		return session != null && session.mouseDown(modifiers & 7, toPagePoint(session.getPage(), x, y));
	}

	public static boolean onMouseUp(CoreDocument document, int pageIndex, float x, float y, int modifiers) {
		var session = pageSession(document, pageIndex);
		return session != null && session.mouseUp(modifiers & 7, toPagePoint(session.getPage(), x, y));
	}

	public static boolean killFocus(CoreDocument document) {
		return requireSession(document).releaseFocus();
	}

	/** Dispatches event 13 to the widget under the point, if any. */
	public static boolean onDoubleClick(CoreDocument document, int pageIndex, float x, float y, int modifiers) {
		var session = pageSession(document, pageIndex);
		if (session == null) {
			return false;
		}
		var page = session.getPage();
		var point = toPagePoint(page, x, y);
		var hit = new LinkFinder().findLinkAt(page, new PointF(point.x(), point.y()), null);
		if (hit.getDictionary() == null) {
			return false;
		}
		var widget = session.getWidget(hit.getDictionary());
		if (widget == null) {
			return false;
		}
		// The handle is released in finally, even when dispatch throws.
		var handle = new ListenerRef<>(widget);
		try {
			return AbstractSurfaceHost.onKeyDownOf(handle, 13, modifiers & 7);
		} finally {
			handle.clear();
		}
	}

	/**
	 * Forwards the engine's callbacks to the caller's {@link PdfScriptHost}.
	 */
	static final class ScriptHostBridge implements FormListener, FormEngine {

		private final PdfScriptHost host;

		ScriptHostBridge(PdfScriptHost host) {
			this.host = host;
		}

		/** Runs a host call with the calling thread marked as inside a script callback. */
		private static <T> T callHost(Supplier<T> call) {
			boolean previous = inScriptCallback.get();
			inScriptCallback.set(Boolean.TRUE);
			try {
				return call.get();
			} finally {
				inScriptCallback.set(previous);
			}
		}

		private static void runHost(Runnable call) {
			callHost(() -> {
				call.run();
				return null;
			});
		}

		@Override
		public FormEngine engine() {
			return this;
		}

		/** Shows an alert through the host. */
		@Override
		public int showDialog(Chars text, Chars caption, int type, int icon) {
			var buttons = PdfScriptHost.AlertButtons.values();
			var icons = PdfScriptHost.AlertIcon.values();
			// Out-of-range codes fall back to OK buttons and the ERROR icon.
			var result = callHost(() -> host.alert(text.toString(), caption.toString(),
					type >= 0 && type < buttons.length ? buttons[type] : PdfScriptHost.AlertButtons.OK,
					icon >= 0 && icon < icons.length ? icons[icon] : PdfScriptHost.AlertIcon.ERROR));
			if (result == null) {
				return 1;
			}
			// A null or unmatched answer maps to 1; CANCEL, NO and YES map to 2, 3 and 4.
			return switch (result) {
				case CANCEL -> 2;
				case NO -> 3;
				case YES -> 4;
				default -> 1;
			};
		}

		/** Beeps through the host. */
		@Override
		public void playSound(int ui) {
			runHost(() -> host.beep(ui));
		}

		/** Asks the host for a response; the answer is copied as UTF-16LE. */
		@Override
		public int showInputDialog(Chars caption, Chars question, Chars current,
				Chars spec, boolean password, byte[] answer) {
			var result = callHost(() -> host.response(caption.toString(), question.toString(),
					current.toString(), spec.toString(), password));
			if (result == null) {
				return 0; // no answer: length 0, buffer untouched
			}
			// Truncated to the buffer.
			byte[] encoded = result.getBytes(StandardCharsets.UTF_16LE);
			int count = Math.min(encoded.length, answer.length);
			System.arraycopy(encoded, 0, answer, 0, count);
			return count;
		}

		/** Copies the host's file path. */
		@Override
		public int getFilePath(byte[] buffer) {
			return copyPath(callHost(host::filePath), buffer);
		}

		/** Sends mail through the host. */
		@Override
		public void sendDocument(byte[] payload, boolean bUI, Chars to, Chars cc,
				Chars bcc, Chars subject, Chars msg) {
			// The host gets copies, so it cannot change the engine's arrays.
			runHost(() -> host.mail(payload.clone(), bUI, to.toString(), cc.toString(),
					bcc.toString(), subject.toString(), msg.toString()));
		}

		/** Prints through the host. */
		@Override
		public void printDocument(boolean ui, int from, int to, boolean pp, boolean silent,
				boolean shrink, boolean asImage, boolean reverse) {
			runHost(() -> host.print(ui, from, to, pp, silent, shrink, asImage, reverse));
		}

		/** Submits form data through the host. */
		@Override
		public void submitForm(byte[] fdf, Chars url) {
			runHost(() -> host.submitForm(fdf.clone(), url.toString()));
		}

		/** Goes to a page through the host. */
		@Override
		public void showPage(int page) {
			runHost(() -> host.gotoPage(page));
		}

		/** Copies the path the host's file browser returns. */
		@Override
		public int browseForFile(byte[] buffer) {
			return copyPath(callHost(host::browseForFile), buffer);
		}

		/** NUL-terminated ANSI copy; {@code null} or shallow buffers are never touched. */
		private static int copyPath(String path, byte[] buffer) {
			// A null or empty path returns 0 and leaves the buffer untouched.
			if (path == null || path.isEmpty()) {
				return 0;
			}
			var ansi = Chars.ofString(path).toAnsiBytes().toBytes();
			int needed = ansi.length + 1;
			if (buffer != null && buffer.length >= needed) {
				System.arraycopy(ansi, 0, buffer, 0, ansi.length);
				buffer[ansi.length] = 0;
			}
			// Returns the size needed including the terminator even when the buffer was too small,
			// so a caller can size a buffer and call again: "a.pdf" needs 6.
			return needed;
		}

		/** Starts a host timer. */
		@Override
		public int setTimer(int intervalMillis, IntConsumer callback) {
			return callHost(() -> host.setTimer(intervalMillis, callback));
		}

		/** Stops a host timer. */
		@Override
		public void killTimer(int timerId) {
			runHost(() -> host.killTimer(timerId));
		}

		/** Opens a URI through the host. */
		@Override
		public void openUri(PdfKey uri, int pdfFlag) {
			runHost(() -> host.openUri(new String(uri.toBytes(), StandardCharsets.ISO_8859_1)));
		}

		/** Navigates through the host. */
		@Override
		public void goTo(int pageIndex, int fitType, float[] coords) {
			runHost(() -> host.goTo(pageIndex, fitType, coords.clone()));
		}

		/** Runs a named action through the host. */
		@Override
		public void namedAction(PdfKey type) {
			runHost(() -> host.namedAction(new String(type.toBytes(), StandardCharsets.ISO_8859_1)));
		}
	}

	/**
	 * Groups of {@linkplain PdfActionTrigger triggers} that apply to one kind
	 * of action owner.
	 */
	public enum TriggerGroup {
		/**
		 * EnumSet.range includes both ends and every constant declared between them, so reordering
		 * PdfActionTrigger changes these groups.
		 */
		WIDGET(EnumSet.range(PdfActionTrigger.CURSOR_ENTER, PdfActionTrigger.PAGE_INVISIBLE)),
		FIELD(EnumSet.range(PdfActionTrigger.KEY_STROKE, PdfActionTrigger.CALCULATE)),
		PAGE(EnumSet.of(PdfActionTrigger.OPEN_PAGE, PdfActionTrigger.CLOSE_PAGE)),
		DOCUMENT(EnumSet.range(PdfActionTrigger.CLOSE_DOCUMENT, PdfActionTrigger.DOCUMENT_PRINTED));

		/** The triggers this group covers. */
		final Set<PdfActionTrigger> triggers;

		TriggerGroup(Set<PdfActionTrigger> triggers) {
			this.triggers = triggers;
		}
	}

	/**
	 * A dictionary's additional actions in the requested group, as
	 * {@link PdfActionTrigger} entries.
	 */
	public static Map<PdfActionTrigger, PdfAction> collectActions(PdfDictionary dictionary,
			TriggerGroup group, CoreDocument document) {
		var actions = new EnumMap<PdfActionTrigger, PdfAction>(PdfActionTrigger.class);
		if (dictionary == null) {
			return actions;
		}
		var additional = new AdditionalActions(dictionary);
		for (var trigger : group.triggers) {
			// Every trigger in the group needs an EventType with the same name, or toActionKey
			// throws.
			var eventType = toActionKey(trigger);
			if (additional.has(eventType)) {
				var action = PdfActionBuilder.toPdfAction(additional.action(eventType), document);
				// Actions that PdfActionBuilder cannot build are left out.
				if (action != null) {
					actions.put(trigger, action);
				}
			}
		}
		return actions;
	}

	/**
	 * All document-level JavaScript from the {@code JavaScript} name tree,
	 * keyed by the name tree key.
	 */
	public static Map<String, String> getDocumentScripts(CoreDocument document) {
		var scripts = new LinkedHashMap<String, String>();
		var tree = NameTree.find(document, PdfKey.of("JavaScript"));
		if (tree == null) {
			return scripts;
		}
		for (var entry : tree.entries()) {
			PdfObject target = entry.value();
			// Values that are not dictionaries still make an Action, built over null.
			var action = new Action(target instanceof PdfDictionary dictionary ? dictionary : null);
			if (action.type() == Action.Type.JAVASCRIPT) {
				// A null key is stored as the empty string; a repeated key replaces the earlier
				// script but keeps its first position.
				scripts.put(entry.key() != null ? entry.key().toString() : "", action.javascript().toString());
			}
		}
		return scripts;
	}

	/**
	 * The {@link AdditionalActions.EventType} key for a trigger, matched by name.
	 */
	static AdditionalActions.EventType toActionKey(PdfActionTrigger trigger) {
		// Throws IllegalArgumentException when EventType has no constant of the same name.
		return AdditionalActions.EventType.valueOf(trigger.name());
	}

}
