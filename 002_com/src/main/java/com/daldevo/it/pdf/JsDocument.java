/*
 * Exposes an open PDF form to scripts as the "Document" class. register defines the class in an
 * ObjectRegistry, stores its id in a static field, and binds each script property and method name
 * to a getter, setter or call handler here. Each instance reaches the form through a ListenerRef
 * to a FormManager, attached in the constructor and replaceable through attachForm; most handlers
 * first check that reference and answer with a bad-object error when it is unset. Handlers read or
 * change the form's AcroForm, its catalog state, the info dictionary, page controllers and page
 * content, and return a ScriptResult holding a value, nothing, or an error code. Per-instance
 * state is a list of icon names, a base URL string, and a delay flag with a queue of PendingChange
 * entries filled through addAction and applied when the flag is cleared or through removeActions.
 */
package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import com.daldevo.it.pdf.AnnotationModel.Subtype;
import com.daldevo.it.pdf.JsErrors.ErrorCode;
import xss.it.pdf.script.spi.JsObjectType;

public final class JsDocument extends ScriptObjectBase {
    /**
     * Keys for the nine standard info-dictionary entries; getInfo reads all of them, and each
     * single-value getter reads one through getInfoValue.
     */
    private static final PdfKey authorKey = PdfKey.of("Author");
    private static final PdfKey titleKey = PdfKey.of("Title");
    private static final PdfKey subjectKey = PdfKey.of("Subject");
    private static final PdfKey keywordsKey = PdfKey.of("Keywords");
    private static final PdfKey creatorKey = PdfKey.of("Creator");
    private static final PdfKey producerKey = PdfKey.of("Producer");
    private static final PdfKey creationDateKey = PdfKey.of("CreationDate");
    private static final PdfKey modDateKey = PdfKey.of("ModDate");
    private static final PdfKey trappedKey = PdfKey.of("Trapped");
    /**
     * Class id assigned by register. It is static, so the latest registration sets it for every
     * instance, and it holds the int default 0 until register runs.
     */
    private static int objectId;
    /**
     * Holds the form manager; isSet reports whether one is attached, and every handler that
     * touches the form checks it through hasDoc first.
     */
    private final ListenerRef<FormManager> docHolder;
    /**
     * Names recorded by addIcon, in insertion order with duplicates kept; getIcon returns the
     * first equal entry and getIcons builds one icon object per entry.
     */
    private final List<Chars> iconNames;
    /**
     * Changes queued while the delay flag (the dirty field) is set. setDirty discards them when
     * the flag turns on and applies them in order when it turns off; removeActions applies and
     * drops the entries for one name and index.
     */
    private final LinkedList<PendingChange> pendingActions;
    /**
     * Script-visible baseURL, starting empty; only getBaseUrl and setBaseUrl touch it.
     */
    private Chars baseUrl;
    /**
     * Flag behind the "delay" property, read by getLinkDefault and written by setDirty. It is
     * separate from the "dirty" property, which reports and sets the form manager's suspended
     * state.
     */
    private boolean dirty;

    /**
     * Starts with empty icon, queue and base-URL state, then attaches the form manager that the
     * base class's getDocument().getEngine() returns.
     */
    public JsDocument(Object handle, JsRuntime context) {
        super(handle, context);
        this.docHolder = new ListenerRef<>();
        this.iconNames = new ArrayList<>();
        this.pendingActions = new LinkedList<>();
        this.baseUrl = Chars.EMPTY;
        attachForm(getDocument().getEngine());
    }

    /**
     * Passed as a method reference to every binding that makeProperty and makeMethod build.
     */
    public static int getObjectId() {
        return objectId;
    }

    /**
     * Wraps one getter and one setter under a single property name, giving JsBindings the class
     * name "Document", the id supplier and JsDocument.class for each half.
     */
    private static AccessorSpec makeProperty(ObjectRegistry registry, String name, JsBindings.GetHandler<JsDocument> getter, JsBindings.SetHandler<JsDocument> setter) {
        return new AccessorSpec(name, JsBindings.createGetter(registry, name, "Document", JsDocument::getObjectId, JsDocument.class, getter), JsBindings.createSetter(registry, name, "Document", JsDocument::getObjectId, JsDocument.class, setter));
    }

    /**
     * Same as makeProperty for a callable method: one name, one handler, the class name and id
     * supplier.
     */
    private static MethodSpec makeMethod(ObjectRegistry registry, String name,
            JsBindings.CallHandler<JsDocument> method) {
        return new MethodSpec(name, JsBindings.createMethod(registry, name, "Document",
                JsDocument::getObjectId, JsDocument.class, method));
    }

    /**
     * Defines the class first so that objectId holds the registered id before the accessor and
     * method lists are applied under it; the constructor reference lets the registry create
     * instances from a handle and runtime.
     */
    public static void register(ObjectRegistry registry) {
        objectId = registry.defineClass("Document", JsObjectType.GLOBAL, JsBindings.constructor(JsDocument::new), JsBindings.destructor());
        // Several names share stub handlers: getNoValue and setNoValue return nothing,
        // setNumFields and setPageNumValue drop written values, and setReadOnly rejects writes
        // with a read-only error. "dirty" reads the manager's suspended state and writes it
        // through setFieldValue, "delay" reads and writes the local flag, "ADBE" reads undefined,
        // and "pageNum" reads the focused page through getForm.
        applyAccessors(registry, objectId,
                List.of(makeProperty(registry, "ADBE", JsDocument::getPageBox, JsDocument::setPageNumValue),
                        makeProperty(registry, "author", JsDocument::getAuthor, JsDocument::setNumFields),
                        makeProperty(registry, "baseURL", JsDocument::getBaseUrl, JsDocument::setBaseUrl),
                        makeProperty(registry, "bookmarkRoot", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "calculate", JsDocument::getCalculate, JsDocument::setCalculate),
                        makeProperty(registry, "Collab", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "creationDate", JsDocument::getCreationDate, JsDocument::setNumFields),
                        makeProperty(registry, "creator", JsDocument::getCreator, JsDocument::setNumFields),
                        makeProperty(registry, "delay", JsDocument::getLinkDefault, JsDocument::setDirty),
                        makeProperty(registry, "dirty", JsDocument::getPageCount, JsDocument::setFieldValue),
                        makeProperty(registry, "documentFileName", JsDocument::getDocumentFileName, JsDocument::setReadOnly),
                        makeProperty(registry, "external", JsDocument::getExternal, JsDocument::setNoValue),
                        makeProperty(registry, "filesize", JsDocument::getFileSize, JsDocument::setReadOnly),
                        makeProperty(registry, "icons", JsDocument::getIcons, JsDocument::setReadOnly),
                        makeProperty(registry, "info", JsDocument::getInfo, JsDocument::setReadOnly),
                        makeProperty(registry, "keywords", JsDocument::getKeywords, JsDocument::setNumFields),
                        makeProperty(registry, "layout", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "media", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "modDate", JsDocument::getModDate, JsDocument::setNumFields),
                        makeProperty(registry, "mouseX", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "mouseY", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "numFields", JsDocument::getNumFields, JsDocument::setReadOnly),
                        makeProperty(registry, "numPages", JsDocument::getNumPages, JsDocument::setReadOnly),
                        makeProperty(registry, "pageNum", JsDocument::getForm, JsDocument::setPageNum),
                        makeProperty(registry, "pageWindowRect", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "path", JsDocument::getPath, JsDocument::setReadOnly),
                        makeProperty(registry, "producer", JsDocument::getProducer, JsDocument::setNumFields),
                        makeProperty(registry, "subject", JsDocument::getSubject, JsDocument::setNumFields),
                        makeProperty(registry, "title", JsDocument::getTitle, JsDocument::setNumFields),
                        makeProperty(registry, "URL", JsDocument::getUrl, JsDocument::setReadOnly),
                        makeProperty(registry, "zoom", JsDocument::getNoValue, JsDocument::setNoValue),
                        makeProperty(registry, "zoomType", JsDocument::getNoValue, JsDocument::setNoValue)));
        // Names bound to invokeNoOp accept any arguments and return nothing. calculateNow runs the
        // closeDoc handler, mailDoc runs exportFdf, mailForm runs exportXfdf, print runs printDoc,
        // and getPrintParams returns a not-supported error; the script name closeDoc itself is a
        // no-op.
        applyMethods(registry, objectId,
                List.of(makeMethod(registry, "addAnnot", JsDocument::invokeNoOp),
                        makeMethod(registry, "addField", JsDocument::invokeNoOp),
                        makeMethod(registry, "addLink", JsDocument::invokeNoOp),
                        makeMethod(registry, "addIcon", JsDocument::addIcon),
                        makeMethod(registry, "calculateNow", JsDocument::closeDoc),
                        makeMethod(registry, "closeDoc", JsDocument::invokeNoOp),
                        makeMethod(registry, "createDataObject", JsDocument::invokeNoOp),
                        makeMethod(registry, "deletePages", JsDocument::invokeNoOp),
                        makeMethod(registry, "exportAsText", JsDocument::invokeNoOp),
                        makeMethod(registry, "exportAsFDF", JsDocument::invokeNoOp),
                        makeMethod(registry, "exportAsXFDF", JsDocument::invokeNoOp),
                        makeMethod(registry, "extractPages", JsDocument::invokeNoOp),
                        makeMethod(registry, "getAnnot", JsDocument::getAnnot),
                        makeMethod(registry, "getAnnots", JsDocument::getAnnots),
                        makeMethod(registry, "getAnnot3D", JsDocument::getAnnot3D),
                        makeMethod(registry, "getAnnots3D", JsDocument::invokeNoOp),
                        makeMethod(registry, "getField", JsDocument::getField),
                        makeMethod(registry, "getIcon", JsDocument::getIcon),
                        makeMethod(registry, "getLinks", JsDocument::invokeNoOp),
                        makeMethod(registry, "getNthFieldName", JsDocument::getNthFieldName),
                        makeMethod(registry, "getOCGs", JsDocument::invokeNoOp),
                        makeMethod(registry, "getPageBox", JsDocument::invokeNoOp),
                        makeMethod(registry, "getPageNthWord", JsDocument::getPageNthWord),
                        makeMethod(registry, "getPageNthWordQuads", JsDocument::getPageNthWordQuads),
                        makeMethod(registry, "getPageNumWords", JsDocument::getPageNumWords),
                        makeMethod(registry, "getPrintParams", JsDocument::notSupported),
                        makeMethod(registry, "getURL", JsDocument::invokeNoOp),
                        makeMethod(registry, "gotoNamedDest", JsDocument::gotoNamedDest),
                        makeMethod(registry, "importAnFDF", JsDocument::invokeNoOp),
                        makeMethod(registry, "importAnXFDF", JsDocument::invokeNoOp),
                        makeMethod(registry, "importTextData", JsDocument::invokeNoOp),
                        makeMethod(registry, "insertPages", JsDocument::invokeNoOp),
                        makeMethod(registry, "mailDoc", JsDocument::exportFdf),
                        makeMethod(registry, "mailForm", JsDocument::exportXfdf),
                        makeMethod(registry, "print", JsDocument::printDoc),
                        makeMethod(registry, "removeField", JsDocument::removeField),
                        makeMethod(registry, "replacePages", JsDocument::invokeNoOp),
                        makeMethod(registry, "resetForm", JsDocument::resetForm),
                        makeMethod(registry, "removeIcon", JsDocument::invokeNoOp),
                        makeMethod(registry, "saveAs", JsDocument::invokeNoOp),
                        makeMethod(registry, "submitForm", JsDocument::submitForm),
                        makeMethod(registry, "syncAnnotScan", JsDocument::invokeNoOp)));
    }

    /**
     * Swaps the form reference; later handler calls use the new manager, while the icon list, base
     * URL, delay flag and queue stay as they were.
     */
    public void attachForm(FormManager form) {
        this.docHolder.setTarget(form);
    }

    /**
     * Returns the attached manager directly, without the hasDoc check the script handlers make.
     */
    public FormManager currentForm() {
        return this.docHolder.get();
    }

    /**
     * Assumes a manager is attached; every caller in this class checks hasDoc before calling it or
     * getCatalog.
     */
    private AcroForm getFormFields() {
        return getCatalog().getAcroForm();
    }

    private FormState getCatalog() {
        return docHolder.get().getFormState();
    }

    // True when no form manager is attached.
    private boolean hasDoc() {
        return !docHolder.isSet();
    }

    /**
     * Shared result for a missing manager and for failed lookups or object creations.
     */
    private static ScriptResult badObjectError() {
        return ScriptResult.ofErrorCode(ErrorCode.kBadObjectError);
    }

    /**
     * Setter for unimplemented properties: the value is dropped and no error is raised.
     */
    private ScriptResult setNoValue(JsRuntime context, Object value) {
        return ScriptResult.empty();
    }

    private ScriptResult getNoValue(JsRuntime context) {
        return ScriptResult.empty();
    }

    /**
     * Setter for the info properties such as author and title, so script writes succeed without
     * changing the info dictionary.
     */
    private ScriptResult setNumFields(JsRuntime context, Object value) {
        return ScriptResult.empty();
    }

    /**
     * Counts with an empty name, the same filter getNthFieldName passes to getFieldAt.
     */
    private ScriptResult getNumFields(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(getFormFields().getFieldCount(Chars.EMPTY)));
    }

    private ScriptResult notSupported(JsRuntime context, Object[] args) {
        return ScriptResult.ofErrorCode(ErrorCode.kNotSupportedError);
    }

    /**
     * Bound to the "dirty" property: returns the manager's suspended state as a boolean, not a
     * page count; numPages is served by getNumPages.
     */
    private ScriptResult getPageCount(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(docHolder.get().isSuspended()));
    }

    private ScriptResult setReadOnly(JsRuntime context, Object value) {
        return ScriptResult.ofErrorCode(ErrorCode.kReadOnlyError);
    }

    /**
     * Needs at least one argument; extra ones are ignored. The name is converted before the hasDoc
     * check, and a name with no fields gives undefined rather than an error.
     */
    private ScriptResult getField(JsRuntime context, Object[] args) {
        if (args.length == 0) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        Chars fieldName = context.toWideString(args[0]);
        if (hasDoc()) {
            return badObjectError();
        }
        int fieldCount = getFormFields().getFieldCount(fieldName);
        if (fieldCount <= 0) {
            return ScriptResult.ofValue(context.undefinedValue());
        }
        // Creation can yield null or a host of another type; both give a bad-object error instead
        // of a half-built field object.
        Object fieldObj = context.createObject(FormFieldObject.getClassId(), JsObjectType.DYNAMIC);
        if (fieldObj == null) {
            return badObjectError();
        }
        Object host = context.hostObject(fieldObj);
        if (!(host instanceof FormFieldObject formField)) {
            return badObjectError();
        }
        // The new FormFieldObject is opened on this document and the name, and its script-side
        // target is what the caller receives.
        formField.open(this, fieldName);
        return ScriptResult.ofValue(formField.getTarget());
    }

    /**
     * Getter for "ADBE"; always undefined.
     */
    private ScriptResult getPageBox(JsRuntime context) {
        return ScriptResult.ofValue(context.undefinedValue());
    }

    /**
     * Setter for "dirty": a truthy value suspends the form manager and a falsy one resumes it. The
     * value is converted before the hasDoc check.
     */
    private ScriptResult setFieldValue(JsRuntime context, Object value) {
        boolean dirty = context.toBoolean(value);
        if (hasDoc()) {
            return badObjectError();
        }
        if (dirty) {
            docHolder.get().suspend();
        } else {
            docHolder.get().resume();
        }
        return ScriptResult.empty();
    }

    /**
     * Requires exactly one argument. A negative index gives a value error; an index for which
     * getFieldAt returns null gives a bad-object error; otherwise the field's fully qualified name
     * is returned as a string.
     */
    private ScriptResult getNthFieldName(JsRuntime context, Object[] args) {
        if (args.length != 1) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        int nTh = context.toInt(args[0]);
        if (nTh < 0) {
            return ScriptResult.ofErrorCode(ErrorCode.kValueError);
        }
        if (hasDoc()) {
            return badObjectError();
        }
        FormField nthField = getFormFields().getFieldAt(nTh, Chars.EMPTY);
        if (nthField == null) {
            return badObjectError();
        }
        Chars qualifiedName = nthField.getFullyQualifiedName();
        return ScriptResult.ofValue(context.wrap(qualifiedName.view()));
    }

    /**
     * Getter for "pageNum": the page index of the focused controller, or undefined when no
     * controller has focus.
     */
    private ScriptResult getForm(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        Context controller = docHolder.get().getFocusedController();
        if (controller == null) {
            return ScriptResult.ofValue(context.undefinedValue());
        }
        return ScriptResult.ofValue(context.wrap(controller.getPageIndex()));
    }

    /**
     * Setter for "ADBE"; the value is ignored.
     */
    private ScriptResult setPageNumValue(JsRuntime context, Object value) {
        return ScriptResult.empty();
    }

    private ScriptResult getAuthor(JsRuntime context) {
        return getInfoValue(context, authorKey);
    }

    /**
     * Clamps the requested index into the page range before showing it. With 5 pages, 7 shows page
     * 4, -2 shows page 0, and 3 shows page 3.
     */
    private ScriptResult setPageNum(JsRuntime context, Object value) {
        int pageNum = context.toInt(value);
        if (hasDoc()) {
            return badObjectError();
        }
        int numPages = docHolder.get().getPageCount();
        if (pageNum >= 0 && pageNum < numPages) {
            docHolder.get().showPage(pageNum);
        } else if (pageNum >= numPages) {
            docHolder.get().showPage(numPages - 1);
        } else if (pageNum < 0) {
            docHolder.get().showPage(0);
        }
        return ScriptResult.empty();
    }

    /**
     * Bound to mailDoc. Mail options are read before the hasDoc check, then sendDocument receives
     * an empty byte array with them, with the runtime suspended for the call and resumed after it.
     */
    private ScriptResult exportFdf(JsRuntime context, Object[] args) {
        MailParams params = readMailParams(context, args);
        if (hasDoc()) {
            return badObjectError();
        }
        context.suspend();
        docHolder.get().sendDocument(new byte[0], params.ui, params.to, params.subject, params.cc, params.bcc,
                params.msg);
        context.resume();
        return ScriptResult.empty();
    }

    /**
     * The nine standard keys are set first as strings. The loop below then overwrites any of them,
     * and adds any other key, whose entry is a hex string, name, number or boolean. Entries of other
     * types keep only the standard string, or are left out when they are not one of the nine keys.
     */
    private ScriptResult getInfo(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        CoreDocument document = docHolder.get().getDocument();
        PdfDictionary info = document.getInfoDict();
        // A document without an info dictionary gives a bad-object error rather than an empty
        // object.
        if (info == null) {
            return badObjectError();
        }
        Chars author = info.getString(authorKey);
        Chars title = info.getString(titleKey);
        Chars subject = info.getString(subjectKey);
        Chars keywords = info.getString(keywordsKey);
        Chars creator = info.getString(creatorKey);
        Chars producer = info.getString(producerKey);
        Chars creationDate = info.getString(creationDateKey);
        Chars modifyDate = info.getString(modDateKey);
        Chars trapped = info.getString(trappedKey);
        Object result = context.newObject();
        context.setProperty(result, "Author", context.wrap(author.view()));
        context.setProperty(result, "Title", context.wrap(title.view()));
        context.setProperty(result, "Subject", context.wrap(subject.view()));
        context.setProperty(result, "Keywords", context.wrap(keywords.view()));
        context.setProperty(result, "Creator", context.wrap(creator.view()));
        context.setProperty(result, "Producer", context.wrap(producer.view()));
        context.setProperty(result, "CreationDate", context.wrap(creationDate.view()));
        context.setProperty(result, "ModDate", context.wrap(modifyDate.view()));
        context.setProperty(result, "Trapped", context.wrap(trapped.view()));
        // The loop walks a copy of the dictionary and uses each key's name as the property name.
        // For example, a number entry Version 1.5 adds a Version property of 1.5, and a name value
        // under Trapped replaces the string set above.
        PdfDictionary infoCopy = (PdfDictionary) info.copy();
        for (PdfKey key : infoCopy.keys()) {
            PdfObject obj = infoCopy.getValue(key);
            PdfName propName = key.view();
            if (obj.isHexString() || obj.isName()) {
                context.setProperty(result, propName, context.wrap(obj.getRange().view()));
            } else if (obj.isNumber()) {
                context.setProperty(result, propName, context.wrap(obj.getFloat()));
            } else if (obj.isBoolean()) {
                // Booleans are read through getInt, with any nonzero value meaning true.
                context.setProperty(result, propName, context.wrap(obj.getInt() != 0));
            }
        }
        return ScriptResult.ofValue(result);
    }

    /**
     * Shared by the single-entry getters: checks the manager and the info dictionary, then wraps
     * the string value of one key.
     */
    private ScriptResult getInfoValue(JsRuntime context, PdfKey key) {
        if (hasDoc()) {
            return badObjectError();
        }
        CoreDocument document = docHolder.get().getDocument();
        PdfDictionary info = document.getInfoDict();
        if (info == null) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(info.getString(key).view()));
    }

    private ScriptResult getCreator(JsRuntime context) {
        return getInfoValue(context, creatorKey);
    }

    private ScriptResult getCreationDate(JsRuntime context) {
        return getInfoValue(context, creationDateKey);
    }

    /**
     * Requires exactly one name and permission flag 40. It finds the widgets for the name and
     * gives the controller of each widget's page a one-element list holding that widget's
     * rectangle inflated by 1.0 on all four arguments, then suspends the manager. A name with no
     * widgets returns before the suspend.
     */
    private ScriptResult removeField(JsRuntime context, Object[] args) {
        if (args.length != 1) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        Chars name = context.toWideString(args[0]);
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(40)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        FormState catalog = getCatalog();
        List<FieldWidget> fields = catalog.findFields(name);
        if (fields.isEmpty()) {
            return ScriptResult.empty();
        }
        for (FieldWidget field : fields) {
            // Null entries, widgets their owner reports unusable, and pages without a controller
            // are skipped rather than treated as errors.
            if (field == null || !field.getOwner().isUsable(field)) {
                continue;
            }
            CorePage page = field.getPage();
            Context controller = docHolder.get().findController(page);
            if (controller == null) {
                continue;
            }
            FloatRect2 rect = field.getRect().inflate(1.0f, 1.0f, 1.0f, 1.0f);
            List<FloatRect2> rects = new ArrayList<>();
            rects.add(rect);
            controller.setRectangles(rects);
        }
        docHolder.get().suspend();
        return ScriptResult.empty();
    }

    /**
     * Setter for "delay", gated by flag 8. The value is converted before the manager check.
     */
    private ScriptResult setDirty(JsRuntime context, Object value) {
        boolean newDirty = context.toBoolean(value);
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(8)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        this.dirty = newDirty;
        if (this.dirty) {
            // Turning the flag on, even when it is already on, empties the queue without applying
            // anything.
            this.pendingActions.clear();
            return ScriptResult.empty();
        }
        // Leaving delayed mode applies everything queued meanwhile.
        List<PendingChange> actions = new ArrayList<>(this.pendingActions);
        this.pendingActions.clear();
        for (PendingChange action : actions) {
            FormFieldObject.applyChange(docHolder.get(), action);
        }
        return ScriptResult.empty();
    }

    /**
     * Getter for "delay": the local flag, after the manager check.
     */
    private ScriptResult getLinkDefault(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(this.dirty));
    }

    /**
     * Gated by flag 296. With no arguments every field is reset; otherwise the first argument is
     * one name or an array of names, each expanded to every field getFieldCount and getFieldAt
     * report for it. For example, ["a","b"] with one field a and two fields b resets three fields.
     */
    private ScriptResult resetForm(JsRuntime context, Object[] args) {
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(296)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        AcroForm acroForm = getFormFields();

        if (args.length == 0) {
            acroForm.resetAllFields();
            docHolder.get().suspend();
            return ScriptResult.empty();
        }
        Object arrayArg;
        // A single string is wrapped in a one-element array so both forms go through the same
        // loop.
        if (context.isString(args[0])) {
            arrayArg = context.newArray();
            context.setElement(arrayArg, 0, args[0]);
        } else {
            arrayArg = context.asArray(args[0]);
        }

        List<FormField> fields = new ArrayList<>();
        for (int i = 0; i < context.arrayLength(arrayArg); i++) {
            Chars name = context.toWideString(context.getElement(arrayArg, i));
            int count = acroForm.getFieldCount(name);
            for (int j = 0; j < count; j++) {
                fields.add(acroForm.getFieldAt(j, name));
            }
        }
        // When no name matches any field, it returns without resetting or suspending.
        if (fields.isEmpty()) {
            return ScriptResult.empty();
        }
        acroForm.resetFields(fields, true);
        if (docHolder.isSet()) {
            docHolder.get().suspend();
        }
        return ScriptResult.empty();
    }

    /**
     * Needs at least one argument and an interactive scope. Options come either positionally (URL,
     * bFDF, bEmpty, field-name array) or as one object with cURL, bFDF, bEmpty and aFields. The
     * defaults bFdf true and bEmpty false survive only in the positional form. A first argument
     * that is neither string nor object keeps the defaults and a null array.
     */
    private ScriptResult submitForm(JsRuntime context, Object[] args) {
        int len = args.length;
        if (len < 1) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        if (!context.currentScope().isInteractive()) {
            return ScriptResult.ofErrorCode(ErrorCode.kUserGestureRequiredError);
        }
        Object array = null;
        Chars url = Chars.EMPTY;
        boolean bFdf = true;
        boolean bEmpty = false;
        if (context.isString(args[0])) {
            url = context.toWideString(args[0]);
            if (len > 1) {
                bFdf = context.toBoolean(args[1]);
            }
            if (len > 2) {
                bEmpty = context.toBoolean(args[2]);
            }
            if (len > 3) {
                array = context.asArray(args[3]);
            }
        } else if (context.isObject(args[0])) {
            Object obj = context.asObject(args[0]);
            Object urlProp = context.getProperty(obj, "cURL");
            if (urlProp != null) {
                url = context.toWideString(urlProp);
            }
            // In the object form bFDF and bEmpty are always converted from the property, so a
            // missing property does not keep the true default.
            bFdf = context.toBoolean(context.getProperty(obj, "bFDF"));
            bEmpty = context.toBoolean(context.getProperty(obj, "bEmpty"));
            array = context.asArray(context.getProperty(obj, "aFields"));
        }
        if (hasDoc()) {
            return badObjectError();
        }
        AcroForm acroForm = getFormFields();
        // With no field names and bEmpty true, the whole form is submitted when the required-field
        // check on a null list passes; otherwise nothing is sent.
        if (context.arrayLength(array) == 0 && bEmpty) {
            if (acroForm.areRequiredFieldsFilled(null, true)) {
                context.suspend();
                getCatalog().submitForm(url);
                context.resume();
            }
            return ScriptResult.empty();
        }
        // Each named field is collected, skipping those with an empty value unless bEmpty is true.
        // For example, names ["x"] with x empty and bEmpty false leave an empty list, which is
        // still checked and submitted.
        List<FormField> fields = new ArrayList<>();
        for (int i = 0; i < context.arrayLength(array); i++) {
            Chars name = context.toWideString(context.getElement(array, i));
            int count = acroForm.getFieldCount(name);
            for (int j = 0; j < count; j++) {
                FormField field = acroForm.getFieldAt(j, name);
                if (bEmpty || !field.getValue().isEmpty()) {
                    fields.add(field);
                }
            }
        }
        if (acroForm.areRequiredFieldsFilled(fields, true)) {
            context.suspend();
            // The last argument is the inverse of bFdf, so the default bFdf true passes false.
            getCatalog().submitFields(url, fields, true, !bFdf);
            context.resume();
        }
        return ScriptResult.empty();
    }

    /**
     * Exactly two arguments: page index and annotation name. The first widget surface on that page
     * whose widget name equals the name is wrapped in a new WidgetObject. An unknown page, no
     * match, or a failed creation all give a bad-object error.
     */
    private ScriptResult getAnnot(JsRuntime context, Object[] args) {
        if (args.length != 2) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        int nPage = context.toInt(args[0]);
        Chars cName = context.toWideString(args[1]);
        if (hasDoc()) {
            return badObjectError();
        }
        Context controller = docHolder.get().getControllerAt(nPage);
        if (controller == null) {
            return badObjectError();
        }
        WidgetAnnotation target = null;
        for (AbstractSurfaceHost view : controller.getWidgets()) {
            WidgetAnnotation widget = view.getWidget();
            if (widget != null && widget.getName().equals(cName)) {
                target = widget;
                break;
            }
        }
        if (target == null) {
            return badObjectError();
        }
        Object annotObj = context.createObject(WidgetObject.getClassId(), JsObjectType.DYNAMIC);
        if (annotObj == null) {
            return badObjectError();
        }
        Object host = context.hostObject(annotObj);
        if (!(host instanceof WidgetObject annotation)) {
            return badObjectError();
        }
        annotation.setWidget(target);
        return ScriptResult.ofValue(annotation.getTarget());
    }

    /**
     * Builds one WidgetObject per annotation surface across all pages, skipping popup and widget
     * subtypes. A missing controller or an invalid surface ends the call with a bad-object error
     * instead of a partial array. Arguments are ignored.
     */
    private ScriptResult getAnnots(JsRuntime context, Object[] args) {
        if (hasDoc()) {
            return badObjectError();
        }
        int numPages = docHolder.get().getPageCount();
        Object result = context.newArray();
        for (int i = 0; i < numPages; i++) {
            Context controller = docHolder.get().getControllerAt(i);
            if (controller == null) {
                return badObjectError();
            }
            for (AbstractSurfaceHost surface : controller.getWidgets()) {
                if (!controller.isWidgetValid(surface)) {
                    return badObjectError();
                }
                if (surface.getSubtype() == Subtype.POPUP || surface.getSubtype() == Subtype.WIDGET) {
                    continue;
                }
                Object annotObj = context.createObject(WidgetObject.getClassId(), JsObjectType.DYNAMIC);
                if (annotObj == null) {
                    return badObjectError();
                }
                WidgetObject widget = (WidgetObject) context.hostObject(annotObj);
                widget.setWidget(surface.getWidget());
                // Each element is appended at the array's current length, so the result lists
                // pages in order and surfaces in controller order within a page.
                context.setElement(result, context.arrayLength(result), widget.getTarget());
            }
        }
        return ScriptResult.ofValue(result);
    }

    /**
     * getAnnot3D yields undefined for any arguments.
     */
    private ScriptResult getAnnot3D(JsRuntime context, Object[] args) {
        return ScriptResult.ofValue(context.undefinedValue());
    }

    /**
     * Takes a name and an icon object. The object must cast to IconObject, but only the name is
     * stored; getIcon later builds a new icon carrying that name. The same name can be added more
     * than once.
     */
    private ScriptResult addIcon(JsRuntime context, Object[] args) {
        if (args.length != 2) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        if (!context.isObject(args[1])) {
            return ScriptResult.ofErrorCode(ErrorCode.kTypeError);
        }
        IconObject icon = JsBindings.castHostObject(context, context.asObject(args[1]),
                IconObject.getClassId(),
                IconObject.class);

        if (icon == null) {
            return ScriptResult.ofErrorCode(ErrorCode.kTypeError);
        }
        Chars name = context.toWideString(args[0]);
        this.iconNames.add(name);
        return ScriptResult.empty();
    }

    /**
     * Requires exactly one name and searches in insertion order; an unknown name gives a
     * bad-object error, not undefined.
     */
    private ScriptResult getIcon(JsRuntime context, Object[] args) {
        if (args.length != 1) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        Chars name = context.toWideString(args[0]);
        Chars found = null;
        for (Chars candidate : this.iconNames) {
            if (candidate.equals(name)) {
                found = candidate;
                break;
            }
        }
        if (found == null) {
            return badObjectError();
        }
        Object iconObj = context.createObject(IconObject.getClassId(), JsObjectType.DYNAMIC);
        if (iconObj == null) {
            return badObjectError();
        }
        Object host = context.hostObject(iconObj);
        if (!(host instanceof IconObject icon)) {
            return badObjectError();
        }
        icon.setName(found);
        return ScriptResult.ofValue(icon.getTarget());
    }

    /**
     * Needs the same permission flag as resetForm, then runs the form's calculations with no
     * source field.
     */
    private ScriptResult closeDoc(JsRuntime context, Object[] args) {
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(296)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        getCatalog().runCalculations(null);
        return ScriptResult.empty();
    }

    /**
     * "external" reports true in every case.
     */
    private ScriptResult getExternal(JsRuntime context) {
        return ScriptResult.ofValue(context.wrap(true));
    }

    /**
     * Arguments default to page 0, index 0 and transformed true. Flag 512 gates it, and an
     * out-of-range page or a negative index gives a value error. The index counts characters of
     * visible text objects in page order.
     */
    private ScriptResult getPageNthWord(JsRuntime context, Object[] args) {
        int pageNum = (args.length > 0) ? context.toInt(args[0]) : 0;
        int wordNum = (args.length > 1) ? context.toInt(args[1]) : 0;
        boolean transformed = (args.length > 2) ? context.toBoolean(args[2]) : true;
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(512)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        CoreDocument document = docHolder.get().getDocument();
        if (pageNum < 0 || pageNum >= document.getPageCount()) {
            return ScriptResult.ofErrorCode(ErrorCode.kValueError);
        }
        if (wordNum < 0) {
            return ScriptResult.ofErrorCode(ErrorCode.kValueError);
        }
        CorePage page = loadPage(document, pageNum);
        if (page == null) {
            return badObjectError();
        }
        int charOffset = 0;
        Chars word = Chars.EMPTY;
        for (PageObject obj : page.getObjects()) {
            if (!obj.visible) {
                continue;
            }
            if (obj.getObjectType() == 1) {
                TextObject text = (TextObject) obj;
                int charCount = text.getCharCount();
                // The text object covering the position returns the character at the offset from
                // its own start. For example, objects with 4 and 6 characters and index 5 call
                // getText(1) on the second. An index past the last character leaves the word
                // empty.
                if (charOffset + charCount > wordNum) {
                    word = text.getText(wordNum - charOffset);
                    break;
                }
                charOffset += charCount;
            }
        }
        // Trimming is the only transformation applied.
        if (transformed) {
            word = word.trim();
        }
        return ScriptResult.ofValue(context.wrap(word.view()));
    }

    /**
     * After the manager and flag 512 checks it returns a not-supported error; unlike the other
     * flag checks, a missing flag here gives a bad-object error rather than a permission error.
     */
    private ScriptResult getPageNthWordQuads(JsRuntime context, Object[] args) {
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(512)) {
            return badObjectError();
        }
        return ScriptResult.ofErrorCode(ErrorCode.kNotSupportedError);
    }

    /**
     * Uses the same checks and page load as getPageNthWord and returns the total character count
     * of the page's visible text objects, the range getPageNthWord indexes. For example, objects
     * with 4 and 6 characters give 10.
     */
    private ScriptResult getPageNumWords(JsRuntime context, Object[] args) {
        int pageNum = (args.length > 0) ? context.toInt(args[0]) : 0;
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(512)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        CoreDocument document = docHolder.get().getDocument();
        if (pageNum < 0 || pageNum >= document.getPageCount()) {
            return ScriptResult.ofErrorCode(ErrorCode.kValueError);
        }
        CorePage page = loadPage(document, pageNum);
        if (page == null) {
            return badObjectError();
        }
        int totalChars = 0;
        for (PageObject obj : page.getObjects()) {
            if (!obj.visible) {
                continue;
            }
            if (obj.getObjectType() == 1) {
                TextObject text = (TextObject) obj;
                totalChars += text.getCharCount();
            }
        }
        return ScriptResult.ofValue(context.wrap(totalChars));
    }

    /**
     * Exactly one argument, converted to a PdfKey and looked up with NameTree.findDestination; no
     * destination gives a bad-object error. DestinationAction then supplies the page number, type
     * index and coordinates for goTo, with the runtime suspended around the call.
     */
    private ScriptResult gotoNamedDest(JsRuntime context, Object[] args) {
        if (args.length != 1) {
            return ScriptResult.ofErrorCode(ErrorCode.kParamError);
        }
        PdfKey name = context.toPdfKey(args[0]);
        if (hasDoc()) {
            return badObjectError();
        }
        CoreDocument document = docHolder.get().getDocument();
        PdfArray destination = NameTree.findDestination(document, name);
        if (destination == null) {
            return badObjectError();
        }
        DestinationAction action = new DestinationAction(destination);
        float[] coords = action.getCoordinates();
        context.suspend();
        docHolder.get().goTo(action.getPageNumber(document), action.getTypeIndex(), coords);
        context.resume();
        return ScriptResult.empty();
    }

    /**
     * Appends to the end of the queue without checking the delay flag; order of addition is the
     * order setDirty later applies.
     */
    void addAction(PendingChange action) {
        this.pendingActions.add(action);
    }

    /**
     * Removes every queued entry whose name and index both match, then applies the removed ones in
     * queue order; entries for other fields stay queued. Unlike the script handlers, it reads
     * docHolder without a hasDoc check.
     */
    void removeActions(Chars name, int index) {
        List<PendingChange> applied = new ArrayList<>();
        // Applying runs only after removeIf finishes, so applyChange never runs while the queue is
        // being iterated.
        this.pendingActions.removeIf(action -> {
            if (action.name.equals(name) && action.index == index) {
                applied.add(action);
                return true;
            }
            return false;
        });
        for (PendingChange action : applied) {
            FormFieldObject.applyChange(docHolder.get(), action);
        }
    }

    /**
     * Getter for "calculate": whether the catalog has calculations enabled.
     */
    private ScriptResult getCalculate(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(getCatalog().isCalculationEnabled()));
    }

    /**
     * Setter for "calculate": the value is converted to a boolean and stored in the catalog.
     */
    private ScriptResult setCalculate(JsRuntime context, Object value) {
        if (hasDoc()) {
            return badObjectError();
        }
        getCatalog().setCalculationEnabled(context.toBoolean(value));
        return ScriptResult.empty();
    }

    private ScriptResult getModDate(JsRuntime context) {
        return getInfoValue(context, modDateKey);
    }

    /**
     * Getter for "numPages": the manager's page count, the same count setPageNum clamps against.
     */
    private ScriptResult getNumPages(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return ScriptResult.ofValue(context.wrap(docHolder.get().getPageCount()));
    }

    private ScriptResult getProducer(JsRuntime context) {
        return getInfoValue(context, producerKey);
    }

    private ScriptResult getSubject(JsRuntime context) {
        return getInfoValue(context, subjectKey);
    }

    private ScriptResult getTitle(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        return getInfoValue(context, titleKey);
    }

    /**
     * "filesize" reports 0 in every case.
     */
    private ScriptResult getFileSize(JsRuntime context) {
        return ScriptResult.ofValue(context.wrap(0));
    }

    /**
     * "URL" returns the manager's file path unchanged, while "path" passes the same path through
     * PathUtil.toPath.
     */
    private ScriptResult getUrl(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        Chars path = docHolder.get().getFilePath();
        return ScriptResult.ofValue(context.wrap(path.view()));
    }

    /**
     * No manager check: baseURL can be read and written with no form attached.
     */
    private ScriptResult getBaseUrl(JsRuntime context) {
        return ScriptResult.ofValue(context.wrap(this.baseUrl.view()));
    }

    private ScriptResult setBaseUrl(JsRuntime context, Object value) {
        this.baseUrl = context.toWideString(value);
        return ScriptResult.empty();
    }

    /**
     * Reads the eight print options by name; missing ones keep bUI true, page numbers 0 and the
     * other flags false. The manager and interactive-scope checks run only after parsing, and
     * printDocument receives the options in the order read.
     */
    private ScriptResult printDoc(JsRuntime context, Object[] args) {
        Object[] props = JsBindings.readProperties(context, args, "bUI", "nStart", "nEnd", "bSilent", "bShrinkToFit",
                "bPrintAsImage", "bReverse", "bAnnotations");

        boolean ui = true;
        if (JsBindings.isPresent(context, props[0])) {
            ui = context.toBoolean(props[0]);
        }
        int nStart = 0;
        if (JsBindings.isPresent(context, props[1])) {
            nStart = context.toInt(props[1]);
        }
        int nEnd = 0;
        if (JsBindings.isPresent(context, props[2])) {
            nEnd = context.toInt(props[2]);
        }
        boolean bSilent = false;
        if (JsBindings.isPresent(context, props[3])) {
            bSilent = context.toBoolean(props[3]);
        }
        boolean bShrinkToFit = false;
        if (JsBindings.isPresent(context, props[4])) {
            bShrinkToFit = context.toBoolean(props[4]);
        }
        boolean bPrintAsImage = false;
        if (JsBindings.isPresent(context, props[5])) {
            bPrintAsImage = context.toBoolean(props[5]);
        }
        boolean bReverse = false;
        if (JsBindings.isPresent(context, props[6])) {
            bReverse = context.toBoolean(props[6]);
        }
        boolean bAnnotations = false;
        if (JsBindings.isPresent(context, props[7])) {
            bAnnotations = context.toBoolean(props[7]);
        }
        if (hasDoc()) {
            return badObjectError();
        }
        if (!context.currentScope().isInteractive()) {
            return ScriptResult.ofErrorCode(ErrorCode.kUserGestureRequiredError);
        }
        docHolder.get().printDocument(ui, nStart, nEnd, bSilent, bShrinkToFit, bPrintAsImage, bReverse, bAnnotations);
        return ScriptResult.empty();
    }

    private ScriptResult getKeywords(JsRuntime context) {
        return getInfoValue(context, keywordsKey);
    }

    private ScriptResult getDocumentFileName(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        Chars path = docHolder.get().getFilePath();
        // Walk back to the last path separator to isolate the file name.
        int pos = path.length();
        while (pos > 0 && path.charAt(pos - 1) != '\\' && path.charAt(pos - 1) != '/') {
            pos--;
        }
        // A path ending in a separator, or with none, yields an empty string: "C:/docs/a.pdf"
        // gives "a.pdf", while "a.pdf" and "C:/docs/" give "". Both slash and backslash count as
        // separators.
        if (pos > 0 && pos < path.length()) {
            return ScriptResult.ofValue(context.wrap(path.tail(pos).view()));
        }
        return ScriptResult.ofValue(context.wrap(""));
    }

    private ScriptResult getPath(JsRuntime context) {
        if (hasDoc()) {
            return badObjectError();
        }
        Chars path = docHolder.get().getFilePath();
        return ScriptResult.ofValue(context.wrap(PathUtil.toPath(path).view()));
    }

    /**
     * No recorded icons gives undefined rather than an empty array; otherwise one new IconObject
     * per stored name, duplicates included, in insertion order.
     */
    private ScriptResult getIcons(JsRuntime context) {
        if (this.iconNames.isEmpty()) {
            return ScriptResult.ofValue(context.undefinedValue());
        }
        Object array = context.newArray();
        int index = 0;
        for (Chars name : this.iconNames) {
            Object iconObj = context.createObject(IconObject.getClassId(), JsObjectType.DYNAMIC);
            if (iconObj == null) {
                return badObjectError();
            }
            IconObject icon = (IconObject) context.hostObject(iconObj);
            icon.setName(name);
            context.setElement(array, index++, icon.getTarget());
        }
        return ScriptResult.ofValue(array);
    }

    /**
     * Bound to mailForm and gated by flag 512. It takes the form's FDF key from the catalog,
     * returns an error message when that key is empty, and otherwise sends its bytes with the mail
     * options. The options are read before the manager check.
     */
    private ScriptResult exportXfdf(JsRuntime context, Object[] args) {
        MailParams params = readMailParams(context, args);
        if (hasDoc()) {
            return badObjectError();
        }
        if (!docHolder.get().hasFlag(512)) {
            return ScriptResult.ofErrorCode(ErrorCode.kPermissionError);
        }
        PdfKey fdfFile = getCatalog().getFormFdf();
        if (fdfFile.isEmpty()) {
            return ScriptResult.ofError(Chars.ofString("Bad FDF format."));
        }
        context.suspend();
        // sendDocument takes subject before cc and bcc, which is a different order from
        // MailParams.
        docHolder.get().sendDocument(fdfFile.toBytes(), params.ui, params.to, params.subject, params.cc, params.bcc,
                params.msg);
        context.resume();
        return ScriptResult.empty();
    }

    /**
     * Returns null when the document has no dictionary for the index; otherwise wraps it in a new
     * CorePage and parses it before returning, so the word handlers can iterate its objects.
     */
    private static CorePage loadPage(CoreDocument document, int pageNum) {
        PdfDictionary pageDict = document.getPage(pageNum);
        if (pageDict == null) {
            return null;
        }
        CorePage page = new CorePage(document, pageDict);
        page.ensureParsed();
        return page;
    }

    /**
     * Reads six mail options by name; absent ones default to bUI true and empty strings. Both mail
     * handlers call it before their manager check.
     */
    private static MailParams readMailParams(JsRuntime context, Object[] args) {
        Object[] props = JsBindings.readProperties(context, args, "bUI", "cTo", "cCc", "cBcc", "cSubject", "cMsg");
        boolean ui = true;
        if (JsBindings.isPresent(context, props[0])) {
            ui = context.toBoolean(props[0]);
        }
        Chars to = Chars.EMPTY;
        if (JsBindings.isPresent(context, props[1])) {
            to = context.toWideString(props[1]);
        }
        Chars cc = Chars.EMPTY;
        if (JsBindings.isPresent(context, props[2])) {
            cc = context.toWideString(props[2]);
        }
        Chars bcc = Chars.EMPTY;
        if (JsBindings.isPresent(context, props[3])) {
            bcc = context.toWideString(props[3]);
        }
        Chars subject = Chars.EMPTY;
        if (JsBindings.isPresent(context, props[4])) {
            subject = context.toWideString(props[4]);
        }
        Chars msg = Chars.EMPTY;
        if (JsBindings.isPresent(context, props[5])) {
            msg = context.toWideString(props[5]);
        }
        return new MailParams(ui, to, cc, bcc, subject, msg);
    }

    /**
     * Shared handler for the script methods that accept any arguments and do nothing.
     */
    private ScriptResult invokeNoOp(JsRuntime context, Object[] args) {
        return ScriptResult.empty();
    }

    /**
     * Fields are in the order readMailParams builds them, which differs from the order
     * sendDocument takes them.
     */
    record MailParams(boolean ui, Chars to, Chars cc,
            Chars bcc, Chars subject, Chars msg) {
    }
}
