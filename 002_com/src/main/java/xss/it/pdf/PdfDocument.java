package xss.it.pdf;

import com.daldevo.it.pdf.PdfWriter;
import com.daldevo.it.pdf.PdfXrefWriter;
import com.daldevo.it.pdf.PdfLinearizer;
import com.daldevo.it.pdf.XrefStreamWriter;
import com.daldevo.it.pdf.PdfKeys;
import com.daldevo.it.pdf.PageCopier;
import com.daldevo.it.pdf.PageTreeBase;
import com.daldevo.it.pdf.BlockOutputStream;
import com.daldevo.it.pdf.Sized;
import com.daldevo.it.pdf.ComplianceChecker;
import com.daldevo.it.pdf.CorePage;
import com.daldevo.it.pdf.ObjectRuleChecker;
import com.daldevo.it.pdf.PdfArray;
import com.daldevo.it.pdf.PdfDictionary;
import com.daldevo.it.pdf.CoreDocument;
import com.daldevo.it.pdf.EncryptionGenerator;
import com.daldevo.it.pdf.ObjectTable;
import com.daldevo.it.pdf.PdfObject;
import com.daldevo.it.pdf.PdfReference;
import com.daldevo.it.pdf.StandardSecurityHandler;
import com.daldevo.it.pdf.PdfStream;
import com.daldevo.it.pdf.FilterChain;
import com.daldevo.it.pdf.Action;
import com.daldevo.it.pdf.EmbeddedFiles;
import com.daldevo.it.pdf.OutlineItem;
import com.daldevo.it.pdf.OutlineNavigator;
import com.daldevo.it.pdf.DestinationAction;
import com.daldevo.it.pdf.FormField;
import com.daldevo.it.pdf.AcroForm;
import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.SignatureDictionary;
import com.daldevo.it.pdf.AccessibilityChecker;
import com.daldevo.it.pdf.ViewerPreferencesReader;
import com.daldevo.it.pdf.ByteSpan;
import com.daldevo.it.pdf.Chars;
import com.daldevo.it.pdf.ByteStreamWriter;
import com.daldevo.it.pdf.ReadOnlySpanStream;
import com.daldevo.it.pdf.MappedBytes;
import com.daldevo.it.pdf.MutableByteSpan;
import com.daldevo.it.pdf.TransparencyDetector;
import com.daldevo.it.pdf.XmpMetadataSync;
import com.daldevo.it.pdf.PdfActionBuilder;
import com.daldevo.it.pdf.PdfXChecker;
import com.daldevo.it.pdf.AnnotationExporter;
import com.daldevo.it.pdf.AssociatedFiles;
import com.daldevo.it.pdf.LinkDestinations;
import com.daldevo.it.pdf.ServiceHolder;
import com.daldevo.it.pdf.TempFileHandle;
import com.daldevo.it.pdf.LicenseErrors;
import com.daldevo.it.pdf.FontFactory;
import com.daldevo.it.pdf.FontCollector;
import com.daldevo.it.pdf.FormRegistry;
import com.daldevo.it.pdf.LayerSupport;
import com.daldevo.it.pdf.NameTree;
import com.daldevo.it.pdf.PageLabelReader;
import com.daldevo.it.pdf.PdfToMarkdown;
import com.daldevo.it.pdf.PdfObjectNodeFactoryHolder;
import com.daldevo.it.pdf.OutputStreamSink;
import com.daldevo.it.pdf.PageAccess;
import com.daldevo.it.pdf.DataSourceBytes;
import com.daldevo.it.pdf.FileChannelSource;
import com.daldevo.it.pdf.PdfScripting;
import com.daldevo.it.pdf.PdfSignatureFactoryHolder;
import com.daldevo.it.pdf.SharedFormFeatures;
import com.daldevo.it.pdf.StructTreeWriter;
import com.daldevo.it.pdf.Credential;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.channels.SeekableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import xss.it.imgcodecs.filter.Flate;
import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfActionTrigger;
import xss.it.pdf.action.PdfDestination;
import xss.it.pdf.annotations.PdfAnnotationFormat;
import xss.it.pdf.document.PdfArConversion;
import xss.it.pdf.document.PdfArMark;
import xss.it.pdf.document.PdfArOptions;
import xss.it.pdf.document.PdfArReport;
import xss.it.pdf.document.PdfAssociatedFile;
import xss.it.pdf.document.PdfAttachment;
import xss.it.pdf.document.PdfDataSource;
import xss.it.pdf.document.PdfEmbeddedFile;
import xss.it.pdf.document.PdfEncryption;
import xss.it.pdf.document.PdfImageOptimization;
import xss.it.pdf.document.PdfLayer;
import xss.it.pdf.document.PdfObjectNode;
import xss.it.pdf.document.PdfPageLabel;
import xss.it.pdf.document.PdfPermissions;
import xss.it.pdf.document.PdfSaveOptions;
import xss.it.pdf.document.PdfUaReport;
import xss.it.pdf.document.PdfViewerPreferences;
import xss.it.pdf.document.PdfXConversion;
import xss.it.pdf.document.PdfXOptions;
import xss.it.pdf.document.PdfXReport;
import xss.it.pdf.exceptions.PdfArgumentException;
import xss.it.pdf.exceptions.PdfCertificateRequiredException;
import xss.it.pdf.exceptions.PdfEncryptionException;
import xss.it.pdf.exceptions.PdfException;
import xss.it.pdf.exceptions.PdfIOException;
import xss.it.pdf.exceptions.PdfParseException;
import xss.it.pdf.exceptions.PdfPasswordException;
import xss.it.pdf.exceptions.PdfStateException;
import xss.it.pdf.exceptions.PdfWriteException;
import xss.it.pdf.font.PdfDocumentFont;
import xss.it.pdf.font.PdfFont;
import xss.it.pdf.font.PdfFontWidths;
import xss.it.pdf.font.PdfGlyphOutlines;
import xss.it.pdf.form.PdfForm;
import xss.it.pdf.form.PdfSignature;
import xss.it.pdf.form.PdfSignatureOptions;
import xss.it.pdf.form.PdfTimestampAuthority;
import xss.it.pdf.form.PdfValidationData;
import xss.it.pdf.geom.PageSize;
import xss.it.pdf.outline.PdfBookmark;
import xss.it.pdf.render.PdfPage;
import xss.it.pdf.script.PdfScriptOptions;
import xss.it.pdf.structure.PdfStructureTree;

/**
 * An open PDF document: it parses the document's cross-reference structure
 * and shares it among every page opened from it.
 */
public final class PdfDocument implements AutoCloseable {

    /**
     * Never null. Every page, outline, form and report is read through this core, and the static
     * hook below exposes it to the internal layer.
     */
    private final CoreDocument coreDocument;
    /**
     * Exactly one of sourceBytes and sourceStream is set for a parsed document, and neither is set
     * for one built with the no-argument constructor. saveToPath swaps one for the other, so both
     * are volatile and a reader on another thread sees the swap.
     */
    private volatile byte[] sourceBytes;
    private volatile TempFileHandle sourceStream;
    private volatile boolean closed;
    /**
     * True for any parsed document. stampProducerInfo uses it to decide whether the creation and
     * modification dates may be written.
     */
    private final boolean opened;
    private boolean baselineTaken;
    /**
     * Object count at the first edit. Objects numbered above it are new and always go into an
     * incremental update.
     */
    private int xrefSize;
    /**
     * Offset of the previous cross-reference section, written as the back-link of an appended
     * update.
     */
    private long startXref;
    private static final PdfKey openActionKey = PdfKey.of("OpenAction");

    static {
        // Runs once when the class loads, so the hook is registered before any instance exists.
        registerReleaseHook();
    }

    /** Lets the internal layer reach the core document of a public one. */
    private static void registerReleaseHook() {
        ServiceHolder.setService(document -> {
            // Tracked pages give up their object references first, so the internal layer sees them
            // as changed.
            document.refreshPageCache();
            return document.coreDocument;
        });
    }

    private static final Object monitor = new Object();
    private static final PdfKey additionalActionsKey =
            PdfKey.of("AA");
    private static final PdfKey embeddedFilesKey =
            PdfKey.of("EmbeddedFiles");
    private final List<PdfKeys> trackedObjects = new ArrayList<>();
    private boolean metadataFrozen;
    private boolean keepModDate;
    private EncryptionGenerator.CipherMethod pendingCipher;
    private int lastPageIndex = -1;
    private boolean compactMode;
    private boolean forceFullRewrite;
    private boolean linearized;

    /** Creates an empty {@link PdfDocument} ready for editing. */
    public PdfDocument() {
        // A fresh core with no source. opened stays false, so the first save also stamps the
        // creation and modification dates.
        CoreDocument core = new CoreDocument();
        core.initialize();
        this.coreDocument = core;
        this.sourceBytes = null;
        this.sourceStream = null;
        this.opened = false;
    }

    /**
     * Parses a document held in a byte array. The array is copied.
     *
     * @param data the document bytes
     * @throws PdfException if the document cannot be parsed
     */
    public PdfDocument(byte[] data) throws PdfException {
        this(data, "");
    }

    /**
     * Parses an encrypted document held in a byte array, supplying the
     * password that unlocks it.
     *
     * @param data     the document bytes
     * @param password the document password
     * @throws PdfException if the document cannot be parsed or the
     *                      password is wrong
     */
    public PdfDocument(byte[] data, String password) throws PdfException {
        this(data, password, null, null);
    }

    private PdfDocument(byte[] data, String password,
                        PrivateKey key,
                        X509Certificate certificate) throws PdfException {
        this(data, password, key, certificate, false);
    }

    private PdfDocument(byte[] data, String password,
                        PrivateKey key,
                        X509Certificate certificate,
                        boolean ownsData) throws PdfException {
        if (data == null) {
            throw new PdfArgumentException("data must not be null");
        }
        if (password == null) {
            throw new PdfArgumentException("password must not be null");
        }
        // The password is passed to the core as its UTF-8 bytes. An empty password gives an empty
        // key, and that opens an unencrypted document.
        PdfKey passwordKey = PdfKey.of(password.getBytes(StandardCharsets.UTF_8));
        // load(Path) passes ownsData=true because its array was just read and nobody else holds
        // it. Every other caller gets a copy, so later changes to the caller's array cannot reach
        // the document.
        byte[] bytes = ownsData ? data : data.clone();

        CoreDocument core = new CoreDocument();
        boolean ok;
        try {
            // With a private key the certificate path is tried, otherwise the password path. A
            // RuntimeException from either becomes a parse exception that keeps the cause.
            ok = key != null ? core.open(ReadOnlySpanStream.of(bytes), passwordKey,
                    new Credential(certificate, key)) : core.open(ReadOnlySpanStream.of(bytes), passwordKey);
        } catch (RuntimeException e) {
            throw new PdfParseException("could not parse the PDF", e);
        }
        if (!ok) {
            // ok is false for a wrong password as well as for a broken file. The core's status
            // says which, and parseFailure maps it to the exception type.
            throw parseFailure(core, password, key != null);
        }
        this.coreDocument = core;
        // The copied or owned array stays referenced for incremental saves, signatures and the
        // PDF/A and PDF/X checks.
        this.sourceBytes = bytes;
        this.sourceStream = null;
        this.opened = true;
    }

    /**
     * Used by the open(...) factories. On success the document owns the handle, and close()
     * releases it.
     */
    private PdfDocument(TempFileHandle stream, String password) throws PdfException {
        // No null check on password here; both callers reject null before calling.
        PdfKey key = PdfKey.of(password.getBytes(StandardCharsets.UTF_8));
        CoreDocument core = new CoreDocument();
        boolean ok;
        try {
            ok = core.open(stream, key);
        } catch (RuntimeException e) {
            // The message names the file when the handle has a path, and a generic source
            // otherwise.
            throw new PdfParseException("could not parse "
                    + (stream.getPath() != null ? stream.getPath() : "the supplied data source"), e);
        }
        if (!ok) {
            throw parseFailure(core, password, false);
        }
        this.coreDocument = core;
        this.sourceBytes = null;
        this.sourceStream = stream;
        this.opened = true;
    }

    /**
     * Turns a failed parse into the matching typed exception.
     * The core reports {@code PASSWORD_ERROR} for both a wrong password and
     * a certificate-encrypted document; the trailer's {@code /Encrypt}
     * dictionary is what separates them.
     */
    private static PdfException parseFailure(CoreDocument core,
                                             String password,
                                             boolean certificateOpen) {
        // A certificate open that fails the password check is always reported as a recipient
        // mismatch. Only a password open goes on to look for a certificate-encrypted trailer.
        return switch (core.getLoadStatus()) {
            case PASSWORD_ERROR -> certificateOpen
                    ? new PdfPasswordException("the document is encrypted for "
                    + "certificates, and this one is not among its recipients "
                    + "(or the key does not match it)")
                    : isCertificateEncrypted(core)
                    ? new PdfCertificateRequiredException("the document is encrypted to "
                    + "a certificate; open it with a private key and the matching "
                    + "certificate, not a password")
                    : new PdfPasswordException(password.isEmpty()
                    ? "the document is encrypted and needs a password"
                    : "the document is encrypted and the password did not unlock it");
            case HANDLER_ERROR -> new PdfEncryptionException("the document uses a "
                    + "security handler jux-pdf does not implement");
            case FILE_ERROR -> new PdfIOException("the document's bytes could not be read");
            default -> new PdfParseException("not a valid PDF, or a "
                    + "structure jux-pdf cannot reconstruct");
        };
    }

    /**
     * Opens a PDF from a file on disk without loading it into memory.
     * The file stays open until {@link #close()}.
     *
     * @param path the file
     * @return the open document
     * @throws PdfException if the file cannot be opened or parsed
     */
    public static PdfDocument open(Path path) throws PdfException {
        return open(path, "");
    }

    /**
     * Opens an encrypted PDF from a file on disk.
     *
     * @param path     the file
     * @param password the document password
     * @return the open document
     * @throws PdfException if the file cannot be opened, parsed, or is
     *                      not unlocked by the password
     */
    public static PdfDocument open(Path path, String password) throws PdfException {
        if (path == null) {
            throw new PdfArgumentException("path must not be null");
        }
        if (password == null) {
            throw new PdfArgumentException("password must not be null");
        }
        FileChannelSource channelSource;
        try {
            // An IOException here means the file could not even be opened. No handle exists yet,
            // so there is nothing to close.
            channelSource = FileChannelSource.open(path);
        } catch (IOException e) {
            throw new PdfIOException("could not open " + path, e);
        }
        // PdfException is unchecked (removePage throws it without declaring it), so this catch
        // also covers parse failures. The channel is closed before the failure propagates, and on
        // success it belongs to the document.
        try {
            return new PdfDocument(channelSource, password);
        } catch (RuntimeException e) {
            channelSource.close();
            throw e;
        }
    }

    /**
     * Opens a PDF from an arbitrary {@link PdfDataSource}.
     *
     * @param source the caller's data source; closed by
     *               {@link #close()}
     * @return the open document
     * @throws PdfException if the source cannot be read or parsed
     */
    public static PdfDocument open(PdfDataSource source) throws PdfException {
        return open(source, "");
    }

    /**
     * Opens an encrypted PDF from a {@link PdfDataSource}.
     *
     * @param source   the caller's data source; closed by
     *                 {@link #close()}
     * @param password the document password
     * @return the open document
     * @throws PdfException if the source cannot be read or parsed
     */
    public static PdfDocument open(PdfDataSource source, String password)
            throws PdfException {
        if (source == null) {
            throw new PdfArgumentException("source must not be null");
        }
        if (password == null) {
            throw new PdfArgumentException("password must not be null");
        }
        DataSourceBytes dataSource;
        try {
            dataSource = DataSourceBytes.open(source);
        } catch (IOException | RuntimeException e) {
            try {
                source.close();
            } catch (IOException | RuntimeException closeError) {
                e.addSuppressed(closeError);
            }
            // PdfIOException wants an IOException cause, so a RuntimeException is wrapped in one.
            throw new PdfIOException("could not read the supplied data source",
                    e instanceof IOException ? (IOException) e : new IOException(e));
        }
        try {
            // From here the wrapper owns the source: it is closed if parsing fails and by close()
            // otherwise.
            return new PdfDocument(dataSource, password);
        } catch (RuntimeException e) {
            dataSource.close();
            throw e;
        }
    }

    /**
     * Opens a PDF from a {@link SeekableByteChannel}.
     *
     * @param channel the readable, seekable channel
     * @return the open document
     * @throws PdfException if the channel cannot be parsed
     */
    public static PdfDocument open(SeekableByteChannel channel) throws PdfException {
        return open(channel, "");
    }

    /**
     * Opens an encrypted PDF from a channel.
     *
     * @param channel  the readable, seekable channel
     * @param password the document password
     * @return the open document
     * @throws PdfException if the channel cannot be parsed or is not
     *                      unlocked by the password
     */
    public static PdfDocument open(SeekableByteChannel channel, String password)
            throws PdfException {
        if (channel == null) {
            throw new PdfArgumentException("channel must not be null");
        }
        // The channel is adapted to a data source, so it is closed by close() like any other
        // source.
        return open(PdfDataSource.of(channel), password);
    }

    /**
     * Disables scripting for every document. Only a streaming document marks itself closed and
     * releases its file; a byte-array document stays fully usable.
     */
    @Override
    public void close() {
        PdfScripting.disableScripting(coreDocument);
        if (sourceStream != null) {
            closed = true;
            sourceStream.close();
        }
    }

    /**
     * Parses a document held in a byte array. Alias of
     * {@link #PdfDocument(byte[])}.
     *
     * @param data the document bytes
     * @return the open document
     * @throws PdfException if the document cannot be parsed
     */
    public static PdfDocument load(byte[] data) throws PdfException {
        return new PdfDocument(data, "");
    }

    /**
     * Parses an encrypted document held in a byte array. Alias of
     * {@link #PdfDocument(byte[], String)}.
     *
     * @param data     the document bytes
     * @param password the document password
     * @return the open document
     * @throws PdfException if the document cannot be parsed or the
     *                      password is wrong
     */
    public static PdfDocument load(byte[] data, String password) throws PdfException {
        return new PdfDocument(data, password);
    }

    /**
     * Opens a certificate-encrypted PDF, unlocking it with the recipient's
     * private key and the certificate the document was encrypted to.
     *
     * @param data        the document bytes
     * @param key         the recipient's private key
     * @param certificate the certificate the document was encrypted to
     * @return the open document
     * @throws PdfException if the document cannot be parsed, is not
     *                      certificate-encrypted, or the certificate is not
     *                      among its recipients
     */
    public static PdfDocument load(byte[] data,
                                   PrivateKey key,
                                   X509Certificate certificate) throws PdfException {
        // Both key and certificate are required here, so the private constructor's null key always
        // means a password open.
        if (key == null) {
            throw new PdfArgumentException("key must not be null");
        }
        if (certificate == null) {
            throw new PdfArgumentException("certificate must not be null");
        }
        return new PdfDocument(data, "", key, certificate);
    }

    /** @see #load(byte[], PrivateKey, X509Certificate) */
    public static PdfDocument load(Path path, PrivateKey key,
                                   X509Certificate certificate) throws PdfException {
        if (path == null) {
            throw new PdfArgumentException("path must not be null");
        }
        byte[] bytes;
        try {
            // MappedBytes reports I/O failure as UncheckedIOException, and its cause is passed on
            // as the PdfIOException's cause.
            bytes = MappedBytes.readFileBytes(path);
        } catch (UncheckedIOException e) {
            throw new PdfIOException("could not read " + path, e.getCause());
        }
        return load(bytes, key, certificate);
    }

    /**
     * Parses a document from a file on disk, reading it into memory.
     *
     * @param path the file
     * @return the open document
     * @throws PdfException if the file cannot be opened or parsed
     */
    public static PdfDocument load(Path path) throws PdfException {
        return load(path, "");
    }

    /**
     * Parses an encrypted document from a file on disk. Unlike
     * {@link #open(Path, String)} (which streams from the file), the
     * file is read once into a byte array that the document owns.
     *
     * @param path     the file
     * @param password the document password
     * @return the open document
     * @throws PdfException if the file cannot be read, parsed, or is not
     *                      unlocked by the password
     */
    public static PdfDocument load(Path path, String password) throws PdfException {
        if (path == null) {
            throw new PdfArgumentException("path must not be null");
        }
        byte[] bytes;
        try {
            bytes = MappedBytes.readFileBytes(path);
        } catch (UncheckedIOException e) {
            throw new PdfIOException("could not read " + path, e.getCause());
        }
        // ownsData=true skips a second copy of an array read just for this document.
        return new PdfDocument(bytes, password, null, null, true);
    }

    /**
     * Guards every save. It is reentrant, so the public save variants can nest, for example
     * save(Path) calling save() on the same thread.
     */
    private final ReentrantLock saveLock = new ReentrantLock();

    /**
     * Refuses an operation on a document whose source file is closed and whose
     * objects have not all been read into memory.
     */
    private void ensureReadable(String operation) {
        // Only a streaming document can reach this state: a byte-array document never sets closed,
        // and after releaseSourceStream sourceStream is null.
        if (closed && sourceStream != null) {
            throw new PdfStateException("the document was closed: its file is "
                    + "no longer readable, so " + operation + " with every "
                    + "object not yet read missing");
        }
    }

    private void beginSave() {
        ensureReadable("a save would write it");
        // tryLock fails at once for a second thread rather than blocking. The thread that already
        // holds the lock passes, because the hold count simply goes up.
        if (!saveLock.tryLock()) {
            throw new PdfWriteException("a save is already running on this "
                    + "document; saves are single-threaded (reads may be "
                    + "parallel). Two overlapping saves interleave their "
                    + "output and produce a file whose pages are blank.");
        }
    }

    private void endSave() {
        // Each beginSave has exactly one endSave in a finally block, so nested saves release the
        // lock the same number of times they took it.
        saveLock.unlock();
    }

    /**
     * Saves the document as a complete PDF.
     *
     * @return the saved document bytes
     * @throws PdfException if the document cannot be written
     */
    public byte[] save() throws PdfException {
        beginSave();
        try {
            prepareForSave();

            ByteStreamWriter writer = new ByteStreamWriter();
            // compactMode picks the full writer; otherwise the incremental writer is used.
            boolean ok = compactMode
                    ? PdfWriter.writeFull(coreDocument, writer)
                    : PdfWriter.writeIncremental(coreDocument, writer);
            // A false return has no detail, so only a generic write error can be raised.
            if (!ok) {
                throw new PdfWriteException("the document could not be written");
            }
            return writer.toByteArray();
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document with the given {@linkplain PdfSaveOptions options}: the
     * version the file declares, the Flate compression level, and packed or
     * plain object storage.
     *
     * @param  options the save options; {@code null} is rejected
     * @return the saved bytes
     * @throws PdfException if the document cannot be written
     */
    public byte[] save(PdfSaveOptions options) throws PdfException {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        beginSave();
        try {
            // Reads the digits around the dot: "1.7" gives 17, "2.0" gives 20, which the core
            // sends to its default like any version it does not know. A null version gives 0,
            // which leaves the core's default in place.
            int versionNumber = options.version() == null ? 0
                    : 10 * (options.version().charAt(0) - '0') + (options.version().charAt(2) - '0');
            coreDocument.setPdfVersion(versionNumber);
            try {
                // The nested save or saveCompact takes saveLock again on this thread, which the
                // reentrant lock allows.
                Supplier<byte[]> produce = options.objectStreams()
                        ? this::saveCompact : this::save;
                // -1 keeps the default compression level
                return options.compressionLevel() == -1
                        ? produce.get()
                        : Flate.withCompressionLevel(options.compressionLevel(), produce);
            } finally {
                // Reset in finally, so a chosen version never leaks into a later save made without
                // options.
                coreDocument.setPdfVersion(0);
            }
        } finally {
            endSave();
        }
    }

    /** @see #save(PdfSaveOptions) */
    public void save(Path path, PdfSaveOptions options) throws PdfException {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        beginSave();
        try {
            // The options are applied inside the supplier. saveToPath may first release a
            // streaming source, so the bytes are produced only after that.
            saveToPath(path, () -> save(options));
        } finally {
            endSave();
        }
    }

    /** @see #save(PdfSaveOptions) */
    public void save(OutputStream out, PdfSaveOptions options) throws PdfException {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        beginSave();
        try {
            writeBytes(out, save(options));
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document in compact form.
     *
     * @return the saved document bytes
     * @throws PdfException if the document cannot be written
     */
    public byte[] saveCompact() throws PdfException {
        // When compactOnSave is set, this becomes an ordinary save.
        if (compactOnSave) {
            return save();
        }
        beginSave();
        try {
            prepareForSave();
            ByteStreamWriter writer = new ByteStreamWriter();
            // compactMode selects writeDocument, otherwise writeCompactDocument; both write a
            // cross-reference stream.
            boolean ok = compactMode
                    ? XrefStreamWriter.writeDocument(coreDocument, writer)
                    : XrefStreamWriter.writeCompactDocument(coreDocument, writer);
            if (!ok) {
                throw new PdfWriteException("the document could not be written");
            }
            return writer.toByteArray();
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document as a complete PDF to
     * {@code path}, creating or overwriting that file.
     *
     * @param path the output file
     * @throws PdfException if the document cannot be written
     */
    public void save(Path path) throws PdfException {
        beginSave();
        try {
            // save() is passed as a supplier rather than called here, so when the target is the
            // source file the bytes are produced after the source is read into memory.
            saveToPath(path, this::save);
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document as a complete PDF to
     * {@code out}. The caller owns the stream and is responsible for
     * closing it.
     *
     * @param out the destination stream
     * @throws PdfException if the document cannot be written
     */
    public void save(OutputStream out) throws PdfException {
        beginSave();
        try {
            writeBytes(out, save());
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document in compact form to {@code path}.
     *
     * @param path the output file
     * @throws PdfException if the document cannot be written
     */
    public void saveCompact(Path path) throws PdfException {
        beginSave();
        try {
            saveToPath(path, this::saveCompact);
        } finally {
            endSave();
        }
    }

    /**
     * Saves the document in compact form to {@code out}. The caller owns
     * the stream and is responsible for closing it.
     *
     * @param out the destination stream
     * @throws PdfException if the document cannot be written
     */
    public void saveCompact(OutputStream out) throws PdfException {
        beginSave();
        try {
            writeBytes(out, saveCompact());
        } finally {
            endSave();
        }
    }

    /**
     * Saves a linearized ("fast web view") PDF.
     */
    public byte[] saveLinearized() throws PdfException {
        beginSave();
        try {
            prepareForSave();
            ByteStreamWriter writer = new ByteStreamWriter();
            boolean ok = compactMode
                    ? PdfLinearizer.linearize(coreDocument, writer)
                    : PdfLinearizer.linearizeKeepEncrypt(coreDocument, writer);
            // Set before the result is checked, so even a failed attempt makes every later
            // incremental save fall back to a full save.
            linearized = true;
            if (!ok) {
                throw new PdfWriteException("the document could not be linearised");
            }
            return writer.toByteArray();
        } finally {
            endSave();
        }
    }

    /**
     * Saves a linearized PDF to a file.
     *
     * @param path the output file
     * @throws PdfException if the document cannot be written
     */
    public void saveLinearized(Path path) throws PdfException {
        beginSave();
        try {
            saveToPath(path, this::saveLinearized);
        } finally {
            endSave();
        }
    }

    /**
     * Saves a linearized PDF to a stream.
     *
     * @param out the destination stream
     * @throws PdfException if the document cannot be written
     */
    public void saveLinearized(OutputStream out) throws PdfException {
        beginSave();
        try {
            writeBytes(out, saveLinearized());
        } finally {
            endSave();
        }
    }

    private static void writeFile(Path path, byte[] bytes) {
        if (path == null) {
            throw new PdfArgumentException("path must not be null");
        }
        try {
            // Files.write creates the file or truncates an existing one. This path is used only
            // when the target is not the streaming source.
            Files.write(path, bytes);
        } catch (IOException e) {
            throw new PdfIOException("could not write the document to " + path, e);
        }
    }

    /**
     * Writes a save to a file, safely when that file is the document's
     * own source: the source is read completely into memory and closed
     * first, the file is replaced through a temporary beside it, and the
     * document is reopened on the result.
     *
     * @param path the target
     * @param saver produces the document bytes
     */
    private void saveToPath(Path path, Supplier<byte[]> saver) {
        if (path == null) {
            throw new PdfArgumentException("path must not be null");
        }
        // A file that is not the source can be written directly. Everything below exists only
        // because overwriting the open source file would destroy bytes that objects not yet loaded
        // still point into.
        if (!isSourceFile(path)) {
            writeFile(path, saver.get());
            return;
        }

        // Resolved before the source is released, so symbolic links lead to the real file that
        // gets replaced.
        Path target = toRealPathOrSelf(path);
        // Load first, close last: after this the document holds no byte of
        // the file, so the file is free to be overwritten.
        releaseSourceStream();
        // The supplier runs after the release, so every object it serialises is already in memory.
        byte[] bytes = saver.get();
        writeAtomically(target, bytes);
        // Reopening makes the new file the document's source again, so later edits can be appended
        // to it.
        reopenAfterSave(target, bytes);
    }

    /**
     * Is {@code path} the file this document is streaming its objects from?
     * Compares what the filesystem says, not how the path is spelled.
     */
    private boolean isSourceFile(Path path) {
        // Read once into a local, because the field is volatile and may be swapped during the
        // check.
        TempFileHandle stream = this.sourceStream;
        if (stream == null || path == null || stream.getPath() == null) {
            return false;
        }
        try {
            // isSameFile throws for a path that does not exist, so the exists check lets a new
            // file simply return false.
            return Files.exists(path)
                    && Files.isSameFile(path, stream.getPath());
        } catch (IOException e) {
            // Could not stat: compare the resolved paths instead.
            return path.toAbsolutePath().normalize()
                    .equals(stream.getPath().toAbsolutePath().normalize());
        }
    }

    /** The real path when it exists, otherwise the path as given. */
    private static Path toRealPathOrSelf(Path path) {
        try {
            return path.toRealPath();
        } catch (IOException e) {
            return path;
        }
    }

    /**
     * Reads every source-backed object into memory and closes the source
     * channel, so it can be overwritten afterwards.
     */
    private void releaseSourceStream() {
        ObjectTable objects = coreDocument.getObjectStore();
        // Object numbers run from 1 to getObjectCount() inclusive. Stream data is loaded as well
        // as the objects, because after close() nothing more can be read from the file.
        for (int objectId = 1; objectId <= coreDocument.getObjectCount(); objectId++) {
            if (objects.getOrLoad(objectId) instanceof PdfStream stream) {
                stream.loadData();
            }
        }
        TempFileHandle stream = this.sourceStream;
        // The field is cleared before close(), so a concurrent isSourceFile or ensureReadable
        // never sees a handle that is closing.
        this.sourceStream = null;
        if (stream != null) {
            stream.close();
        }
    }

    /**
     * Writes {@code bytes} to {@code path} through a temporary file beside
     * it, moving it into place once complete.
     */
    private static void writeAtomically(Path path, byte[] bytes) {
        Path directory = path.toAbsolutePath().getParent();
        Path temporary = null;
        try {
            // The temporary sits in the target's directory, so the move stays on one filesystem
            // and can be atomic. The target's name is used as the prefix.
            temporary = Files.createTempFile(directory,
                    path.getFileName().toString(), ".jux-save");
            Files.write(temporary, bytes);
            try {
                // Atomic replacement means a reader sees either the old file or the whole new one.
                Files.move(temporary, path,
                        StandardCopyOption.REPLACE_EXISTING,
                        StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // AtomicMoveNotSupportedException is a FileSystemException, but it is caught here
                // first, so it leads to a plain replacing move rather than the in-place write
                // below.
                Files.move(temporary, path,
                        StandardCopyOption.REPLACE_EXISTING);
            }
            // Cleared only after a successful move, so the finally block deletes the temporary
            // only if it was left behind.
            temporary = null;
        } catch (FileSystemException e) {
            // Fall back to writing the target in place; the source has
            // already been fully read into memory.
            writeFile(path, bytes);
        } catch (IOException e) {
            throw new PdfIOException("could not write the document to " + path, e);
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Leaving a temporary behind is untidy, never wrong.
                }
            }
        }
    }

    /**
     * Reopens the document on the file it was just saved to, so the
     * caller can keep editing a live document. Falls back to the
     * in-memory bytes if reopening fails.
     */
    private void reopenAfterSave(Path path, byte[] bytes) {
        // The object store is kept as it is, so the caller's open page and object handles stay
        // valid after the reopen.
        ObjectTable objects = coreDocument.getObjectStore();
        // The saved file's object numbers are fixed now; an object created
        // later must not be assigned one that the reopened source already
        // gave to something else.
        // A compact save numbers its object streams and cross-reference stream past the store, so
        // the file's own /Size is counted too.
        xrefSize = Math.max(Math.max(coreDocument.getObjectCount(), objects.getMaxId()),
                (int) findNumberAfter(bytes, "/Size") - 1);
        objects.setMaxId(xrefSize);
        // The new file's startxref becomes the back-link for the next incremental update.
        startXref = findNumberAfter(bytes, "startxref");
        // The saved file holds every change, so the pending set starts empty and the next update
        // carries only new edits.
        changedObjects.clear();
        coreDocument.clearModified();
        // Set directly, so prepareIncremental does not reset xrefSize and startXref from stale
        // core values.
        baselineTaken = true;
        try {
            this.sourceStream = FileChannelSource.open(path);
            this.sourceBytes = null;
        } catch (IOException e) {
            this.sourceStream = null;
            // If the file cannot be reopened, the saved bytes stay in memory. Incremental saves
            // still work, and writeIncrementalUpdate reads from sourceBytes.
            this.sourceBytes = bytes;
        }
    }

    /**
     * Returns the number after the last {@code keyword}, such as "startxref": for
     * "...startxref\n1234\n%%EOF" it is 1234. It is 0 when the keyword or the digits are missing,
     * and the loop does not guard against a number too large for a long.
     */
    private static long findNumberAfter(byte[] bytes, String keyword) {
        byte[] marker = keyword.getBytes(StandardCharsets.ISO_8859_1);
        // The last occurrence is the one that counts, because each appended update adds its own
        // startxref and trailer after the earlier ones.
        int at = indexOfBytes(bytes, marker);
        if (at < 0) {
            return 0;
        }
        int idx = at + marker.length;
        while (idx < bytes.length && (bytes[idx] == ' ' || bytes[idx] == '\r'
                || bytes[idx] == '\n' || bytes[idx] == '\t')) {
            idx++;
        }
        long offset = 0;
        boolean any = false;
        while (idx < bytes.length && bytes[idx] >= '0' && bytes[idx] <= '9') {
            offset = offset * 10 + (bytes[idx] - '0');
            any = true;
            idx++;
        }
        return any ? offset : 0;
    }

    /**
     * Scans from the end, so the last match is found first. A needle longer than the haystack
     * gives a negative start, the loop never runs, and the result is -1.
     */
    private static int indexOfBytes(byte[] haystack, byte[] needle) {
        outer:
        for (int i = haystack.length - needle.length; i >= 0; i--) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static void writeBytes(OutputStream out, byte[] bytes) {
        if (out == null) {
            throw new PdfArgumentException("out must not be null");
        }
        try {
            // The stream is neither flushed nor closed, because the caller owns it.
            out.write(bytes);
        } catch (IOException e) {
            throw new PdfIOException("could not write the document to the stream", e);
        }
    }

    private final ReentrantLock pageLock = new ReentrantLock();
    /**
     * Access order (the true argument): each get moves the entry to the end, so iteration starts
     * with the least recently used page, and evictPages drops that one first.
     */
    private final Map<Integer, PdfPage> pageCache = new LinkedHashMap<>(16, 0.75f, true);
    /**
     * Pages whose references must be collected before the next save. Eviction removes a page from
     * here only after recording its rotation reference.
     */
    private final Set<PdfPage> loadedPages = new LinkedHashSet<>();
    /**
     * Object numbers that must go into the next incremental update besides the new objects. It is
     * cleared only when reopenAfterSave starts from a freshly saved file.
     */
    private final Set<Integer> changedObjects = new HashSet<>();

    /**
     * Package-private because the release hook and several public methods call it before they read
     * raw objects. It collects references but keeps loadedPages.
     */
    void refreshPageCache() {
        pageLock.lock();
        try {
            releasePages(coreDocument.getObjectStore(), false);
        } finally {
            pageLock.unlock();
        }
    }

    private int validationFlag;
    private List<Object> pendingChanges = List.of();
    private boolean compactOnSave;
    private final Map<PdfKeys, Integer> objectNumbers =
            new IdentityHashMap<>();
    private final Map<PdfKeys, PdfPage> objectPages =
            new IdentityHashMap<>();

    private void prepareForSave() {
        // Runs first. Its setInfoEntry call takes the incremental baseline and marks the Info
        // dictionary before anything else is written.
        stampProducerInfo();
        ObjectTable objects = coreDocument.getObjectStore();

        pageLock.lock();
        try {
            trackedObjects.clear();
            objectNumbers.clear();
            // true clears loadedPages after their references are collected, so the next save collects
            // only pages touched after this one.
            releasePages(objects, true);

            objectPages.clear();
            // The cache is emptied, so the next page() call builds fresh page objects.
            pageCache.clear();
        } finally {
            pageLock.unlock();
        }

        StructTreeWriter.flush(coreDocument, objects);

        // A positive id is the metadata stream XmpMetadataSync wrote or updated, so it must be
        // part of an incremental update. Zero or less means there is nothing to add.
        int metadataId = XmpMetadataSync.sync(coreDocument);
        if (metadataId > 0) {
            changedObjects.add(metadataId);
        }
    }

    /**
     * Limits are 192 MiB of content (192 * 1024 * 1024 = 201,326,592 bytes) and 64 pages. Either
     * one over the limit starts eviction.
     */
    private void evictPages(PdfPage currentPage) {
        long totalSize = 0;
        for (PdfPage p : pageCache.values()) {
            totalSize += PageAccess.getContentSize(p);
        }
        if (totalSize <= 192L * 1024 * 1024 && pageCache.size() <= 64) {
            return;
        }
        Iterator<Map.Entry<Integer, PdfPage>> it = pageCache.entrySet().iterator();
        // Least recently used pages go first. The page being returned and pages with annotations
        // are never evicted, so if every remaining page is skipped the loop ends with the cache
        // still over a limit.
        while (it.hasNext() && (totalSize > 192L * 1024 * 1024 || pageCache.size() > 64)) {
            Map.Entry<Integer, PdfPage> entry = it.next();
            PdfPage p = entry.getValue();
            if (p == currentPage || PageAccess.hasAnnotations(p)) {
                continue;
            }
            int pageRef = PageAccess.getPageObjectNumber(p);
            if (pageRef != 0) {
                // Recorded before the page leaves the cache, so an edited rotation still reaches
                // the next incremental update.
                changedObjects.add(pageRef);
            }
            totalSize -= PageAccess.getContentSize(p);
            loadedPages.remove(p);
            it.remove();
        }
    }

    private void trackPage(PdfPage page) {
        // Called from the page's change callback, which may run on another thread, so the set is
        // changed under pageLock.
        pageLock.lock();
        try {
            loadedPages.add(page);
        } finally {
            pageLock.unlock();
        }
    }

    /**
     * Copies into changedObjects the references every tracked page may have changed, plus the
     * AcroForm tree. It clears loadedPages only when collectStructure is true.
     */
    private void releasePages(ObjectTable objects, boolean collectStructure) {
        for (PdfPage p : loadedPages) {
            int pageRef = PageAccess.getPageObjectNumber(p);
            if (pageRef != 0) {
                changedObjects.add(pageRef);
            }
            collectAnnotationRefs(p);
            collectResourceRefs(p);
        }
        collectAcroFormRefs();
        if (collectStructure) {
            loadedPages.clear();
        }
    }

    private void collectXObjectRefs(PdfDictionary resources, int depth, Set<PdfDictionary> seen) {
        // The depth cap of 8 and the identity set stop recursion through Form XObjects that nest
        // deeply or refer to each other in a cycle.
        if (resources == null || depth > 8 || !seen.add(resources)) {
            return;
        }
        PdfObject xobjectDirect = resources.getValue(PdfKey.of("XObject"));
        // An indirect /XObject dictionary is itself an object that an edit may have changed.
        if (xobjectDirect instanceof PdfReference xobjRef) {
            changedObjects.add(xobjRef.getTargetNumber());
        }
        PdfDictionary xobjectDict = resources.getDictionary(PdfKey.of("XObject"));
        if (xobjectDict == null) {
            return;
        }
        for (PdfKey xKey : xobjectDict.keys()) {
            PdfObject xObj = xobjectDict.getDirectValue(xKey);
            PdfStream xStream = xObj != null ? xObj.asStream() : null;
            if (xStream == null || xStream.getDictionary() == null) {
                continue;
            }
            // Image XObjects have no resources to follow, so only Form XObjects are recorded and
            // recursed into.
            if (!PdfKey.of("Form").equals(xStream.getDictionary().getName(PdfKey.of("Subtype")))) {
                continue;
            }
            if (xStream.getObjectNumber() > 0) {
                changedObjects.add(xStream.getObjectNumber());
            }
            PdfObject formResources = xStream.getDictionary().getValue(PdfKey.of("Resources"));
            if (formResources instanceof PdfReference resourceRef) {
                changedObjects.add(resourceRef.getTargetNumber());
            } else if (formResources != null && xStream.getObjectNumber() > 0) {
                PdfDictionary resourceDict = formResources.asDictionary();
                PdfObject nestedXObject = resourceDict == null ? null : resourceDict.getValue(PdfKey.of("XObject"));
                if (nestedXObject != null && !(nestedXObject instanceof PdfReference)) {
                    changedObjects.add(xStream.getObjectNumber());
                }
            }
            collectXObjectRefs(xStream.getDictionary().getDictionary(PdfKey.of("Resources")), depth + 1, seen);
        }
    }

    private void collectResourceRefs(PdfPage page) {
        PdfDictionary pd = PageAccess.pageDictionary(page);
        // Falls back to the resources dictionary when the page exposes no page dictionary.
        if (pd == null) {
            pd = PageAccess.pageResources(page);
        }
        if (pd == null) {
            return;
        }
        PdfObject resDirect = pd.getValue(PdfKey.of("Resources"));
        if (resDirect instanceof PdfReference resRef) {
            changedObjects.add(resRef.getTargetNumber());
        }
        PdfDictionary res = pd.getDictionary(PdfKey.of("Resources"));
        if (res == null) {
            return;
        }
        // The seen set compares by identity, so two equal but separate dictionaries are both
        // visited.
        collectXObjectRefs(res, 0, Collections.newSetFromMap(new IdentityHashMap<>()));
        PdfObject fontDirect = res.getValue(PdfKey.of("Font"));
        if (fontDirect instanceof PdfReference fontRef) {
            changedObjects.add(fontRef.getTargetNumber());
        }
        PdfDictionary fontDict = res.getDictionary(PdfKey.of("Font"));
        if (fontDict == null) {
            return;
        }
        // Only indirect font entries are recorded; direct ones are written as part of the font
        // dictionary.
        for (PdfKey fKey : fontDict.keys()) {
            PdfObject f = fontDict.getValue(fKey);
            if (f instanceof PdfReference fontEntryRef) {
                changedObjects.add(fontEntryRef.getTargetNumber());
            }
        }
    }

    private void collectAnnotationRefs(PdfPage page) {
        PdfDictionary pd = PageAccess.pageDictionary(page);
        if (pd == null) {
            pd = PageAccess.pageResources(page);
        }
        if (pd == null) {
            return;
        }
        PdfKey annotsKey = PdfKey.of("Annots");
        PdfObject annotsDirect = pd.getValue(annotsKey);
        if (annotsDirect instanceof PdfReference annotsRef) {
            changedObjects.add(annotsRef.getTargetNumber());
        }
        PdfArray annots = pd.getArray(annotsKey);
        if (annots == null) {
            return;
        }
        for (int j = 0; j < annots.size(); j++) {
            PdfObject annotEntry = annots.get(j);
            if (annotEntry instanceof PdfReference annotRef) {
                changedObjects.add(annotRef.getTargetNumber());
            }
            PdfDictionary annotDict = annots.getDictionary(j);
            if (annotDict != null) {
                collectAppearanceRefs(annotDict);
            }
        }
    }

    private void collectAcroFormRefs() {
        PdfDictionary root = coreDocument.getRootDictionary();
        if (root == null) {
            return;
        }
        PdfKey acroFormKey = PdfKey.of("AcroForm");
        PdfDictionary acroForm = root.getDictionary(acroFormKey);
        if (acroForm == null) {
            return;
        }
        // getObjectNumber() is 0 for a dictionary with no object number, and addObjectNumber skips
        // it.
        addObjectNumber(root.getObjectNumber());
        PdfObject rootAcroForm = root.getValue(acroFormKey);
        if (rootAcroForm instanceof PdfReference acroFormRef) {
            addObjectNumber(acroFormRef.getTargetNumber());
        }
        addObjectNumber(acroForm.getObjectNumber());
        for (PdfKey key : new PdfKey[]{PdfKey.of("Fields"), PdfKey.of("DR")}) {
            PdfObject direct = acroForm.getValue(key);
            if (direct instanceof PdfReference reference) {
                addObjectNumber(reference.getTargetNumber());
            }
        }
        PdfArray fields = acroForm.getArray(PdfKey.of("Fields"));
        if (fields != null) {
            // Depth starts at 0, and collectFieldRefs stops below 32 levels of /Kids.
            collectFieldRefs(fields, 0);
        }
    }

    private void collectFieldRefs(PdfArray fields, int depth) {
        // A depth cap rather than a visit set, so a /Kids cycle ends after 33 levels.
        if (depth > 32) {
            return;
        }
        for (int i = 0; i < fields.size(); i++) {
            PdfObject fieldValue = fields.get(i);
            if (fieldValue instanceof PdfReference fieldRef) {
                addObjectNumber(fieldRef.getTargetNumber());
            }
            PdfDictionary field = fields.getDictionary(i);
            if (field == null) {
                continue;
            }
            addObjectNumber(field.getObjectNumber());
            collectAppearanceRefs(field);
            PdfArray kids = field.getArray(PdfKey.of("Kids"));
            if (kids != null) {
                collectFieldRefs(kids, depth + 1);
            }
        }
    }

    private void addObjectNumber(int objectNumber) {
        // Object numbers start at 1, so 0 never names an object and is skipped.
        if (objectNumber != 0) {
            changedObjects.add(objectNumber);
        }
    }

    /**
     * Records /AP when it is indirect, and each state in it that is indirect. Nested state
     * dictionaries are not walked.
     */
    private void collectAppearanceRefs(PdfDictionary annotation) {
        PdfKey apKey = PdfKey.of("AP");
        PdfObject apDirect = annotation.getValue(apKey);
        if (apDirect instanceof PdfReference apRef) {
            changedObjects.add(apRef.getTargetNumber());
        }
        PdfDictionary ap = annotation.getDictionary(apKey);
        if (ap == null) {
            return;
        }
        for (PdfKey state : ap.keys()) {
            PdfObject appearance = ap.getValue(state);
            if (appearance instanceof PdfReference appearanceRef) {
                changedObjects.add(appearanceRef.getTargetNumber());
            }
        }
    }

    public PdfPage addPage(PdfPage page) {
        // Every method whose body is a single LicenseErrors.licenseException call always throws
        // and changes nothing.
        throw LicenseErrors.licenseException("PdfDocument.addPage");
    }

    public PdfPage addPage(float widthPoints, float heightPoints) {
        throw LicenseErrors.licenseException("PdfDocument.addPage");
    }

    public PdfPage addPage(PageSize size) {
        throw LicenseErrors.licenseException("PdfDocument.addPage");
    }

    /**
     * Saves by appending an incremental update to the original bytes;
     * falls back to a full save when no update can be appended.
     *
     * @return the saved document bytes
     * @throws PdfException if writing fails
     */
    public byte[] saveIncremental() throws PdfException {
        beginSave();
        try {
            // When no update can be appended, this falls back to a full save, which the reentrant
            // saveLock allows on this thread.
            if (!canAppendIncrementally()) {
                return save();
            }
            // Checked only after the fallback, so a redacted document can still be saved in full.
            checkIncrementalAllowed("saveIncremental");
            ByteStreamWriter writer = new ByteStreamWriter();
            writeIncrementalUpdate(writer);
            return writer.toByteArray();
        } finally {
            endSave();
        }
    }

    /**
     * Saves incrementally to a file: the original bytes are copied from
     * the source and the changes appended at the end.
     *
     * @param path the output file; must differ from the source file
     * @throws PdfException if writing fails
     */
    public void saveIncremental(Path path) throws PdfException {
        beginSave();
        try {
            if (path == null) {
                throw new PdfArgumentException("path must not be null");
            }
            // Checked before the target is opened, because opening it truncates the file the
            // update copies from.
            checkNotSourceFile(path);
            if (!canAppendIncrementally()) {
                writeFile(path, save());
                return;
            }
            checkIncrementalAllowed("saveIncremental");
            // The nested saveIncremental(out) takes saveLock again on this thread. The buffered
            // stream is closed here, and that flushes it.
            try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(path))) {
                saveIncremental(out);
            } catch (IOException e) {
                throw new PdfIOException("could not write the incremental update to "
                        + path, e);
            }
        } finally {
            endSave();
        }
    }

    /**
     * Saves incrementally to a stream: the original bytes are copied
     * from the source and the changes appended at the end. The caller
     * owns the stream.
     *
     * @param out the destination stream
     * @throws PdfException if writing fails
     */
    public void saveIncremental(OutputStream out) throws PdfException {
        beginSave();
        try {
            if (out == null) {
                throw new PdfArgumentException("out must not be null");
            }
            if (!canAppendIncrementally()) {
                writeBytes(out, save());
                return;
            }
            checkIncrementalAllowed("saveIncremental");
            OutputStreamSink sink = new OutputStreamSink(out);
            BlockOutputStream block = new BlockOutputStream(sink);
            try {
                writeIncrementalUpdate(block);
                // flushBuffer returns false when the sink failed, and the sink keeps the original
                // IOException as the cause.
                if (!block.flushBuffer()) {
                    throw incrementalWriteError(sink);
                }
            } catch (PdfWriteException e) {
                // A write error raised while the sink holds an I/O failure is reported as that I/O
                // failure instead.
                if (sink.getFailure() != null) {
                    throw incrementalWriteError(sink);
                }
                throw e;
            }
        } finally {
            endSave();
        }
    }

    /** Wraps the I/O failure the sink recorded. */
    private static PdfIOException incrementalWriteError(OutputStreamSink sink) {
        return new PdfIOException("could not write the incremental update",
                sink.getFailure());
    }

    /**
     * Rejects a path that names this document's source file: the update
     * copies the original first, and opening the target truncates it.
     */
    private void checkNotSourceFile(Path path) {
        // A byte-array or released source has no file that could be truncated.
        if (sourceStream == null || sourceStream.getPath() == null) {
            return;
        }
        try {
            // isSameFile throws for a missing path, so a target that does not exist yet passes.
            if (Files.exists(path) && Files.isSameFile(path, sourceStream.getPath())) {
                throw new PdfArgumentException("cannot write an incremental update onto"
                        + " " + path + ", which this document is streaming from: the"
                        + " update copies the original first, and opening the target"
                        + " truncates it. Write to another file, or use save(Path).");
            }
        } catch (IOException e) {
            // Could not stat: fall back to comparing the resolved paths.
            if (path.toAbsolutePath().normalize()
                    .equals(sourceStream.getPath().toAbsolutePath().normalize())) {
                throw new PdfArgumentException("cannot write an incremental update onto"
                        + " its own source file " + path, e);
            }
        }
    }

    /**
     * Rejects an incremental save after a redaction: appending would keep
     * the original file, which still holds the destroyed content.
     */
    private void checkIncrementalAllowed(String method) {
        // isModified() is the core's redaction flag. clearModified() in reopenAfterSave resets it
        // once a full save has written the document.
        if (coreDocument.isModified()) {
            throw new PdfStateException(method + " would append to the original"
                    + " file, which still holds the content a redaction destroyed;"
                    + " save the whole document with save() instead (and reload it"
                    + " to sign or update it)");
        }
    }

    /**
     * Whether the changes can be appended as an incremental update rather
     * than written as a full rewrite.
     *
     * @return {@code true} if the changes can be appended as an
     * incremental update; {@code false} if a full rewrite is required
     */
    private boolean canAppendIncrementally() {
        // Without the source bytes an incremental update cannot be emitted.
        if ((sourceBytes == null && sourceStream == null) || requiresFullRewrite() || forceFullRewrite || linearized) {
            // Sources held in neither form, a pending rewrite, a forced rewrite or an earlier
            // linearized save all mean a full save.
            return false;
        }
        if (!coreDocument.isXrefIntact()) {
            return false;
        }
        // Taking the baseline here means xrefSize and startXref are set before
        // writeIncrementalUpdate uses them.
        prepareIncremental();
        return true;
    }

    /**
     * Whether a full rewrite is required.
     *
     * @return {@code true} if a full rewrite is requested
     */
    private boolean requiresFullRewrite() {
        // pendingCipher, or compactMode when the core has a decryptor, always forces a full rewrite.
        return pendingCipher != null || (compactMode && coreDocument.getDecryptor() != null);
    }

    private void writeIncrementalUpdate(Sized target) throws PdfException {
        ObjectTable objects = coreDocument.getObjectStore();

        // prepareForSave runs before the set is built, because it adds page, form and metadata
        // numbers to changedObjects.
        prepareForSave();

        // TreeSet keeps the update's objects in ascending number order, and a number that is both
        // new and changed appears only once.
        Set<Integer> updateObjects = new TreeSet<>();
        // New objects are every live id above the baseline. An id whose object is now null is left
        // out.
        for (int id = this.xrefSize + 1; id <= objects.getMaxId(); id++) {
            if (objects.getObject(id) != null) {
                updateObjects.add(id);
            }
        }

        PdfDictionary pagesDict = coreDocument.getPagesDict();
        if (pagesDict != null) {
            // The page tree root is always rewritten, because page edits may change its counts or
            // kids.
            updateObjects.add(pagesDict.getObjectNumber());
        }
        updateObjects.addAll(changedObjects);
        PdfDictionary catalog = coreDocument.getRootDictionary();
        PdfReference catalogRef = new PdfReference(objects, catalog.getObjectNumber());
        // The original file is copied through unchanged, followed by the update objects, a new
        // cross-reference section and a trailer that points back to startXref.
        boolean ok = PdfXrefWriter.writeIncrementalUpdate(
                sourceStream != null ? sourceStream : ReadOnlySpanStream.of(ByteSpan.of(sourceBytes)),
                sourceStream != null ? sourceStream.length() : sourceBytes.length, objects,
                new ArrayList<>(updateObjects), coreDocument.getTrailerDict(), catalogRef, startXref,
                target, coreDocument.getDecryptor(), coreDocument.getEncryptDictNum(), coreDocument.getMetadataNum(),
                coreDocument::getGeneration);
        if (!ok) {
            throw new PdfWriteException("the incremental update could not be written");
        }
    }

    private void prepareIncremental() {
        // Double-checked: the first test avoids the lock once the baseline exists, and the second
        // stops a racing thread from taking the baseline twice.
        if (!baselineTaken) {
            pageLock.lock();
            try {
                if (baselineTaken) {
                    return;
                }
                // The baseline is taken before the first change, so every object the change
                // creates is numbered above it.
                xrefSize = coreDocument.getObjectCount();
                ObjectTable objects = coreDocument.getObjectStore();
                // Raising maxId to at least xrefSize keeps new objects from reusing numbers
                // already present in the source file.
                objects.setMaxId(Math.max(objects.getMaxId(), xrefSize));
                // For a parsed document this is the offset the appended update starts from.
                startXref = coreDocument.getStartXref();
                baselineTaken = true;
            } finally {
                pageLock.unlock();
            }
        }
    }

    public int pageCount() {
        return coreDocument.getPageCount();
    }

    public byte[] exportAnnotations(PdfAnnotationFormat format) {
        if (format == null) {
            throw new PdfArgumentException("format must not be null");
        }
        // Every format other than FDF is exported as XFDF.
        return format == PdfAnnotationFormat.FDF
                ? AnnotationExporter.exportFdf(coreDocument, null)
                : AnnotationExporter.exportXfdf(coreDocument, null);
    }

    public int importAnnotations(byte[] data, PdfAnnotationFormat format) {
        throw LicenseErrors.licenseException("PdfDocument.importAnnotations");
    }

    public Optional<PdfDestination> namedDestination(String name) {
        if (name == null) {
            throw new PdfArgumentException("name must not be null");
        }
        // A name made only of characters up to U+00FF is looked up by its
        // raw bytes first.
        boolean latin1 = true;
        // A name with any character above U+00FF cannot be stored as raw Latin-1 bytes, so that
        // lookup is skipped.
        for (int i = 0; i < name.length(); i++) {
            if (name.charAt(i) > 0xFF) {
                latin1 = false;
                break;
            }
        }
        PdfKey latin1Key =
                latin1 ? PdfKey.of(name.getBytes(StandardCharsets.ISO_8859_1)) : null;
        PdfArray destination = latin1Key == null ? null
                : NameTree.lookup(coreDocument, latin1Key);
        if (destination == null) {
            // The second lookup uses the normalised encoding of the name, and only when that key
            // differs from the Latin-1 one, so a name is never looked up twice.
            PdfKey encodedKey =
                    FilterChain.normalize(Chars.ofString(name).view());
            if (!encodedKey.equals(latin1Key)) {
                destination = NameTree.lookup(coreDocument, encodedKey);
            }
        }
        if (destination == null) {
            return Optional.empty();
        }
        return Optional.of(PdfActionBuilder.toDestination(
                new DestinationAction(destination), coreDocument));
    }

    public PdfDocument addNamedDestination(String name, PdfDestination destination) {
        throw LicenseErrors.licenseException("PdfDocument.addNamedDestination");
    }

    public Map<String, PdfDestination> namedDestinations() {
        NameTree namesTree = NameTree.of(coreDocument, PdfKey.of("Dests"));
        if (namesTree == null) {
            return Map.of();
        }
        Map<String, PdfDestination> result = new LinkedHashMap<>();
        for (NameTree.Entry entry : namesTree.entries()) {
            PdfObject value = entry.value();
            if (value == null || entry.key() == null) {
                continue;
            }
            PdfObject unwrapped = value.unwrap();
            PdfDictionary actionDictionary = unwrapped != null ? unwrapped.asDictionary() : null;
            // A /Dests entry may be a dictionary whose /D holds the destination, or the
            // destination itself.
            PdfObject dValue = actionDictionary != null ? actionDictionary.getDirectValue(PdfKey.of("D")) : unwrapped;
            DestinationAction dest = DestinationAction.fromObject(coreDocument, dValue);
            // Entries that do not resolve to a destination array are left out rather than raised
            // as errors.
            if (dest != null && dest.getArray() != null) {
                result.put(entry.key().toString(), PdfActionBuilder.toDestination(dest, coreDocument));
            }
        }
        return result;
    }

    public List<PdfDocumentFont> fonts() {
        List<PdfDictionary> resources = new ArrayList<>();
        // Fonts come from three places: page resources, the resources of annotation appearance
        // streams, and the AcroForm /DR.
        for (int i = 0; i < pageCount(); i++) {
            PdfDictionary pd = coreDocument.getPage(i);
            if (pd == null) {
                continue;
            }
            CorePage pl = new CorePage(coreDocument, pd);
            PdfDictionary pageRes = pl.getResourcesDict();
            if (pageRes != null) {
                resources.add(pageRes);
            }
            PdfArray annots = pd.getArray(PdfKey.of("Annots"));
            for (int j = 0; annots != null && j < annots.size(); j++) {
                PdfDictionary annot = annots.getDictionary(j);
                PdfDictionary ap = annot != null ? annot.getDictionary(PdfKey.of("AP")) : null;
                if (ap != null) {
                    collectFontResources(ap, resources);
                }
            }
        }
        PdfDictionary root = coreDocument.getRootDictionary();
        PdfDictionary catalogAcroForm = root != null ? root.getDictionary(PdfKey.of("AcroForm")) : null;
        PdfDictionary dr = catalogAcroForm != null ? catalogAcroForm.getDictionary(PdfKey.of("DR")) : null;
        if (dr != null) {
            resources.add(dr);
        }
        return FontCollector.collectFonts(resources).stream()
                .map(font -> FontFactory.createFontFor(coreDocument, font))
                .collect(Collectors.toUnmodifiableList());
    }

    private static void collectFontResources(PdfDictionary appearanceDictionary,
                                             List<PdfDictionary> resources) {
        // Normal, rollover and down appearances. Each is either one stream or a dictionary of
        // streams keyed by state.
        for (String entry : new String[]{"N", "R", "D"}) {
            PdfObject value = appearanceDictionary.getDirectValue(PdfKey.of(entry));
            if (value instanceof PdfStream stream) {
                collectFormResources(stream, resources);
            } else if (value instanceof PdfDictionary states) {
                for (PdfKey state : states.keys()) {
                    PdfObject stateValue = states.getDirectValue(state);
                    if (stateValue instanceof PdfStream stateStream) {
                        collectFormResources(stateStream, resources);
                    }
                }
            }
        }
    }

    private static void collectFormResources(PdfStream stream, List<PdfDictionary> resources) {
        PdfDictionary formDict = stream.getDictionary();
        PdfDictionary formResources = formDict != null ? formDict.getDictionary(PdfKey.of("Resources")) : null;
        if (formResources != null) {
            resources.add(formResources);
        }
    }

    public String title() {
        return getInfoString("Title");
    }

    public String author() {
        return getInfoString("Author");
    }

    public String subject() {
        return getInfoString("Subject");
    }

    public String keywords() {
        return getInfoString("Keywords");
    }

    public String creator() {
        return getInfoString("Creator");
    }

    public String creationDate() {
        return getInfoString("CreationDate");
    }

    public String modificationDate() {
        return getInfoString("ModDate");
    }

    public String producer() {
        return getInfoString("Producer");
    }

    public PdfDocument title(String title) {
        throw LicenseErrors.licenseException("PdfDocument.title");
    }

    public PdfDocument author(String author) {
        throw LicenseErrors.licenseException("PdfDocument.author");
    }

    public PdfDocument subject(String subject) {
        throw LicenseErrors.licenseException("PdfDocument.subject");
    }

    public PdfDocument keywords(String keywords) {
        throw LicenseErrors.licenseException("PdfDocument.keywords");
    }

    public PdfDocument creator(String creator) {
        throw LicenseErrors.licenseException("PdfDocument.creator");
    }

    public PdfDocument creationDate(Instant when) {
        throw LicenseErrors.licenseException("PdfDocument.creationDate");
    }

    public PdfDocument modificationDate(Instant when) {
        throw LicenseErrors.licenseException("PdfDocument.modificationDate");
    }

    public PdfDocument copyInfoFrom(PdfDocument source) {
        throw LicenseErrors.licenseException("PdfDocument.copyInfoFrom");
    }

    /**
     * The core keeps the version as major*10 + minor: 17 becomes "1.7".
     */
    public String version() {
        int v = coreDocument.getVersion();
        return (v / 10) + "." + (v % 10);
    }

    public PdfObjectNode catalog() {
        // Page edits are collected first, so the returned node reflects them.
        refreshPageCache();
        PdfDictionary root = coreDocument.getRootDictionary();
        if (root == null) {
            throw new PdfStateException("this document has no catalog");
        }
        return PdfObjectNodeFactoryHolder.createNode(root, coreDocument.getObjectStore());
    }

    public Optional<PdfObjectNode> trailer() {
        PdfDictionary trailer = coreDocument.getTrailerDict();
        return trailer == null
                ? Optional.empty()
                : Optional.of(PdfObjectNodeFactoryHolder.createNode(trailer, coreDocument.getObjectStore()));
    }

    public Optional<PdfObjectNode> object(int number) {
        // Object numbers start at 1, so zero and negative numbers return empty without touching
        // the store.
        if (number <= 0) {
            return Optional.empty();
        }
        refreshPageCache();
        PdfObject object = coreDocument.getObjectStore().getOrLoad(number);
        return object == null
                ? Optional.empty()
                : Optional.of(PdfObjectNodeFactoryHolder.createNode(
                object, coreDocument.getObjectStore()));
    }

    public int objectCount() {
        refreshPageCache();
        // This is the highest object number in use, which also counts freed numbers.
        return coreDocument.getObjectStore().getMaxId();
    }

    /**
     * Converts the document to Markdown.
     *
     * @return the document as Markdown
     */
    public String toMarkdown() {
        List<PdfPage> pages = new ArrayList<>(pageCount());
        for (int i = 0; i < pageCount(); i++) {
            // page(i) fills the page cache, so eviction may apply while a large document is
            // converted.
            pages.add(page(i));
        }
        return PdfToMarkdown.toMarkdown(pages);
    }

    public PdfDocument removeMetadata() {
        throw LicenseErrors.licenseException("PdfDocument.removeMetadata");
    }

    private PdfDocument setInfoEntry(String key, String value) {
        if (value == null) {
            throw new PdfArgumentException(key + " must not be null");
        }
        // The baseline is taken before the edit, so a newly created Info dictionary gets a number
        // above it.
        prepareIncremental();
        coreDocument.setInfo(PdfKey.of(key), value);
        PdfDictionary info = coreDocument.getInfoDict();
        if (info != null) {
            // The Info dictionary is marked whether it is new or was already in the file.
            changedObjects.add(info.getObjectNumber());
        }
        return this;
    }

    public PdfFont embedFont(byte[] ttf) {
        throw LicenseErrors.licenseException("PdfDocument.embedFont");
    }

    public PdfFont embedFont(byte[] ttf, int faceIndex) {
        throw LicenseErrors.licenseException("PdfDocument.embedFont");
    }

    public PdfFont embedFont(byte[] ttf, int faceIndex, PdfFontWidths widths) {
        throw LicenseErrors.licenseException("PdfDocument.embedFont");
    }

    public PdfFont embedFontAsOutlines(byte[] ttf, int faceIndex, PdfGlyphOutlines outlines) {
        throw LicenseErrors.licenseException("PdfDocument.embedFontAsOutlines");
    }

    public PdfDocument encrypt(String userPassword, String ownerPassword) {
        throw LicenseErrors.licenseException("PdfDocument.encrypt");
    }

    public PdfDocument encrypt(String userPassword, String ownerPassword,
                               PdfEncryption encryption) {
        throw LicenseErrors.licenseException("PdfDocument.encrypt");
    }

    public PdfDocument encrypt(String userPassword, String ownerPassword,
                               PdfEncryption encryption,
                               PdfPermissions permissions) {
        throw LicenseErrors.licenseException("PdfDocument.encrypt");
    }

    public PdfDocument removeSecurity() {
        throw LicenseErrors.licenseException("PdfDocument.removeSecurity");
    }

    /**
     * Returns the bookmark tree, in reading order.
     *
     * @return an unmodifiable snapshot of the outline
     * @see #setOutline(List)
     */
    public List<PdfBookmark> outline() {
        OutlineNavigator navigator = new OutlineNavigator(coreDocument);

        // The outline is walked with an explicit stack rather than recursion.
        // Each frame holds a node being expanded; a visit set guards against
        // /First and /Next links forming a cycle.
        final class Frame {
            final OutlineItem parent;
            final List<PdfBookmark> children = new ArrayList<>();
            OutlineItem current;

            Frame(OutlineItem parent, OutlineItem current) {
                this.parent = parent;
                this.current = current;
            }
        }

        // visited compares with equals(), not identity, because the same outline dictionary can be
        // reached again through a cyclic /Next or /First link.
        Set<PdfDictionary> visited = new HashSet<>();
        ArrayDeque<Frame> stack = new ArrayDeque<>();
        // The root frame has no parent. Its children become the returned list, which is empty when
        // there is no outline.
        stack.push(new Frame(null, navigator.firstChild(new OutlineItem(null))));

        while (true) {
            Frame frame = stack.peek();
            OutlineItem node = frame.current;
            // A null node or one already visited ends this sibling chain. The finished children
            // then become the bookmark of the frame's parent.
            if (node.isNull() || !visited.add(node.getDictionary())) {
                stack.pop();
                List<PdfBookmark> children = Collections.unmodifiableList(frame.children);
                if (frame.parent == null) {
                    return children;
                }
                OutlineItem parentNode = frame.parent;
                DestinationAction dest = parentNode.getDestination(coreDocument);
                // Equal to "has a /Dest array, or the action is GoTo": only then is the
                // destination resolved. Other actions keep the unresolved form.
                if (!(dest.getArray() == null && parentNode.getAction().type() != Action.Type.GO_TO)) {
                    dest = parentNode.resolveDestination(coreDocument);
                }
                stack.peek().children.add(new PdfBookmark(
                        parentNode.getTitle().toString(),
                        dest.getPageNumber(coreDocument),
                        PdfActionBuilder.toDestination(dest, coreDocument),
                        PdfActionBuilder.toPdfAction(parentNode.getAction(),
                                coreDocument), children));
            } else {
                // Advance to the next sibling first, then push the children, so the sibling is
                // processed when the child frame pops.
                frame.current = navigator.nextSibling(node);
                stack.push(new Frame(node, navigator.firstChild(node)));
            }
        }
    }

    public PdfDocument tagged(boolean on) {
        throw LicenseErrors.licenseException("PdfDocument.tagged");
    }

    public PdfStructureTree structureTree() {
        throw LicenseErrors.licenseException("PdfDocument.structureTree");
    }

    public PdfLayer addLayer(String name) {
        throw LicenseErrors.licenseException("PdfDocument.addLayer");
    }

    public List<PdfLayer> layers() {
        // The callback marks every object the layer listing touches, so later edits to them reach
        // an incremental update.
        return LayerSupport.listLayers(coreDocument, this::markChanged);
    }

    private void markChanged(int objectNumber) {
        prepareIncremental();
        if (objectNumber > 0) {
            changedObjects.add(objectNumber);
        }
    }

    public int removeLayer(PdfLayer layer) {
        throw LicenseErrors.licenseException("PdfDocument.removeLayer");
    }

    public int flattenLayers() {
        throw LicenseErrors.licenseException("PdfDocument.flattenLayers");
    }

    public int removeJavaScript() {
        throw LicenseErrors.licenseException("PdfDocument.removeJavaScript");
    }

    public int removeThumbnails() {
        throw LicenseErrors.licenseException("PdfDocument.removeThumbnails");
    }

    public int removePieceInfo() {
        throw LicenseErrors.licenseException("PdfDocument.removePieceInfo");
    }

    public void setOutline(List<PdfBookmark> entries) {
        throw LicenseErrors.licenseException("PdfDocument.setOutline");
    }

    private void stampProducerInfo() {
        // Runs for every save, opened or new. For an opened document it is the only metadata
        // written.
        setInfoEntry("Producer", "jux-pdf 1.3.2 (unlicensed)");
        if (opened) {
            return;
        }
        if (metadataFrozen) {
            return;
        }
        coreDocument.setInfo(PdfKey.of("Producer"), "jux-pdf 1.3.2 (unlicensed)");
        String now = formatPdfDate(OffsetDateTime.now());
        // getInfoString returns "" for a missing entry, so the creation date is set only when it
        // is absent or empty.
        if (getInfoString("CreationDate").isEmpty()) {
            coreDocument.setInfo(PdfKey.of("CreationDate"), now);
        }
        if (!keepModDate) {
            coreDocument.setInfo(PdfKey.of("ModDate"), now);
        }
    }

    /**
     * Produces "D:YYYYMMDDHHmmSS" with an offset. UTC gives a trailing 'Z', and an offset of -9000
     * seconds gives "-02'30'". Seconds within the offset are dropped.
     */
    private static String formatPdfDate(OffsetDateTime time) {
        StringBuilder sb = new StringBuilder(24);
        sb.append(String.format(Locale.ROOT, "D:%04d%02d%02d%02d%02d%02d",
                time.getYear(), time.getMonthValue(), time.getDayOfMonth(),
                time.getHour(), time.getMinute(), time.getSecond()));
        int offsetSeconds = time.getOffset().getTotalSeconds();
        if (offsetSeconds == 0) {
            sb.append('Z');
        } else {
            sb.append(offsetSeconds > 0 ? '+' : '-');
            int abs = Math.abs(offsetSeconds);
            sb.append(String.format(Locale.ROOT, "%02d'%02d'",
                    abs / 3600, (abs % 3600) / 60));
        }
        return sb.toString();
    }

    public List<PdfSignature> signatures() {
        // Signatures are read from the retained byte array, so a streaming or new document always
        // reports none.
        if (sourceBytes == null || sourceBytes.length == 0) {
            return List.of();
        }
        List<PdfSignature> result = new ArrayList<>();
        AcroForm acroForm = new AcroForm(coreDocument);
        int fieldCount = acroForm.getFieldCount(Chars.EMPTY);
        for (int i = 0; i < fieldCount; i++) {
            FormField field = acroForm.getFieldAt(i, Chars.EMPTY);
            if (field == null || field.getType() != FormField.FieldType.SIGN) {
                continue;
            }
            PdfDictionary fieldDict = field.getFieldDict();
            PdfObject value = fieldDict != null ? fieldDict.getDirectValue(FormField.VALUE_KEY) : null;
            if (!(value instanceof PdfDictionary valueDict)) {
                continue;
            }
            SignatureDictionary engineSignature = new SignatureDictionary(valueDict);
            result.add(PdfSignatureFactoryHolder.createSignature(engineSignature, sourceBytes,
                    field.getFullyQualifiedName().toString()));
        }
        // An immutable copy, so later edits to the document cannot change the returned list.
        return List.copyOf(result);
    }

    public List<PdfAssociatedFile> associatedFiles() {
        return AssociatedFiles.listAssociated(coreDocument.getRootDictionary());
    }

    public List<PdfAttachment> attachments() {
        List<PdfAttachment> out = new ArrayList<>();
        for (EmbeddedFiles.EmbeddedFile f
                : EmbeddedFiles.listEmbeddedFiles(coreDocument)) {
            out.add(new PdfAttachment(f.fileName(), f.description(), f.size(), f.data()));
        }
        return Collections.unmodifiableList(out);
    }

    public void addAttachment(String name, byte[] data) {
        throw LicenseErrors.licenseException("PdfDocument.addAttachment");
    }

    public void addAssociatedFile(PdfEmbeddedFile file) {
        throw LicenseErrors.licenseException("PdfDocument.addAssociatedFile");
    }

    public void markAsPdfA(int part, String conformance, String title, String author) {
        throw LicenseErrors.licenseException("PdfDocument.markAsPdfA");
    }

    public void markAsPdfA(PdfArMark mark) {
        throw LicenseErrors.licenseException("PdfDocument.markAsPdfA");
    }

    public PdfArConversion convertToPdfA(PdfArOptions options) {
        throw LicenseErrors.licenseException("PdfDocument.convertToPdfA");
    }

    public PdfXConversion convertToPdfX(PdfXOptions options) {
        throw LicenseErrors.licenseException("PdfDocument.convertToPdfX");
    }

    /**
     * Checks this document's PDF/X conformance with the default options,
     * without modifying it.
     *
     * @return the scan report
     */
    public PdfXReport checkPdfX() {
        return checkPdfX(PdfXOptions.defaults());
    }

    /**
     * Checks this document's PDF/X conformance against the output profile
     * in {@code options}, without modifying it.
     *
     * @param options validation options
     * @return the scan report
     */
    public PdfXReport checkPdfX(PdfXOptions options) {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        refreshPageCache();
        List<PdfXReport.Finding> findings = new ArrayList<>();
        for (String[] f : PdfXChecker.checkDocument(coreDocument)) {
            findings.add(new PdfXReport.Finding(f[0], f[1], true));
        }

        // The structural checks run on a fresh parse of the document.
        CoreDocument parsed = reparseBytes(baselineTaken ? null : readSourceBytes());
        if (parsed == null) {
            findings.add(new PdfXReport.Finding("File structure", "the document could not be re-read to check it", false));
            return new PdfXReport(findings);
        }

        // PDF 1.3 has no optional content.
        PdfDictionary root = parsed.getRootDictionary();
        if (root != null && root.hasKey(PdfKey.of("OCProperties"))) {
            findings.add(new PdfXReport.Finding("Optional content", "the document has optional content, which PDF 1.3 does not have", true));
        }
        boolean hasTransparency = false;
        for (int i = 0; i < parsed.getPageCount(); i++) {
            PdfDictionary pageDict = parsed.getPage(i);
            if (pageDict != null && TransparencyDetector.hasTransparency(pageDict)) {
                hasTransparency = true;
                break;
            }
        }
        if (hasTransparency) {
            findings.add(new PdfXReport.Finding("Transparency", "a page uses transparency; it would be rendered as an image", true));
        }

        // The checker splits its results into fixable findings (flagged true) and unfixable ones
        // (flagged false).
        var fixes = ObjectRuleChecker.check(parsed, options.outputProfile());
        for (String[] fix : fixes.fixable()) {
            findings.add(new PdfXReport.Finding(fix[0], fix[1], true));
        }
        for (String[] fix : fixes.unfixable()) {
            findings.add(new PdfXReport.Finding(fix[0], fix[1], false));
        }
        return new PdfXReport(findings);
    }

    public byte[] optimize() throws PdfException {
        throw LicenseErrors.licenseException("PdfDocument.optimize");
    }

    public PdfImageOptimization optimizeImages(int targetDpi) {
        throw LicenseErrors.licenseException("PdfDocument.optimizeImages");
    }

    public PdfImageOptimization optimizeImages(int targetDpi, int jpegQuality) {
        throw LicenseErrors.licenseException("PdfDocument.optimizeImages");
    }

    /**
     * Checks PDF/A conformance for the given part.
     */
    public PdfArReport checkPdfA(PdfArReport.Part part) {
        if (part == null) {
            throw new PdfArgumentException("part must not be null");
        }
        return checkPdfA(PdfArOptions.of(part));
    }

    /**
     * Checks PDF/A conformance on the document as it would be reopened.
     * Nothing is modified.
     */
    public PdfArReport checkPdfA(PdfArOptions options) {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        PdfArReport.Part part = options.part();
        refreshPageCache();
        // Read once and shared by the checker and the reparse supplier. null when edited, too
        // large or unreadable, in which case reparseBytes writes the document itself.
        byte[] sourceBytes = baselineTaken ? null : readSourceBytes();
        ComplianceChecker.Report result =
                ComplianceChecker.check(coreDocument, sourceBytes,
                        () -> reparseBytes(sourceBytes),
                        part.ordinal() + 1, options.level().name().charAt(0),
                        validationFlag != 0);

        List<PdfArReport.Finding> findings = new ArrayList<>();
        for (ComplianceChecker.Finding finding : result.findings()) {
            findings.add(new PdfArReport.Finding(
                    finding.error() ? PdfArReport.Severity.VIOLATION
                            : PdfArReport.Severity.UNCHECKED,
                    finding.clause(), finding.message()));
        }
        return new PdfArReport(part, findings, result.conforming());
    }

    /**
     * Returns the source bytes, from memory or read from the source stream,
     * or {@code null} when they are not available or too large for an array.
     */
    private byte[] readSourceBytes() {
        byte[] bytes = sourceBytes;
        if (bytes != null) {
            return bytes;
        }
        TempFileHandle stream = sourceStream;
        // 2147483639 is Integer.MAX_VALUE - 8, the largest array size most JVMs allow. A larger
        // source returns null rather than overflowing the int cast.
        if (stream == null || stream.length() > 2147483639L) {
            return null;
        }
        byte[] copy = new byte[(int) stream.length()];
        // A short or failed read returns null rather than a partly filled array.
        return stream.accepts(MutableByteSpan.wrap(copy), 0) ? copy : null;
    }

    /**
     * Parses a serialised document as a reader would open it. When no
     * bytes are given, or the core has a decryptor ({@code getDecryptor()}), the document is
     * written afresh first.
     */
    private CoreDocument reparseBytes(byte[] knownBytes) {
        byte[] bytes = knownBytes;
        // A core with a decryptor is always rewritten, even when bytes were given.
        if (bytes == null || coreDocument.getDecryptor() != null) {
            ByteStreamWriter writer = new ByteStreamWriter();
            if (!PdfWriter.writeFull(coreDocument, writer)) {
                return null;
            }
            bytes = writer.toByteArray();
        }

        CoreDocument reparsed = new CoreDocument();
        // The reparse uses an empty key, so an encrypted document that needs a password fails to
        // reopen and the result is null.
        boolean opened = reparsed.open(
                ReadOnlySpanStream.of(bytes),
                PdfKey.EMPTY);
        return opened ? reparsed : null;
    }

    public PdfUaReport checkAccessibility() {
        List<CorePage> pages = new ArrayList<>();
        boolean complete = true;
        for (int i = 0; i < pageCount(); i++) {
            try {
                // A page that fails to parse is stored as null, so list positions stay equal to
                // page indexes, and the report is never marked compliant.
                CorePage page = PageAccess.getPageGeometry(page(i));
                if (page != null) {
                    page.ensureParsed();
                }
                pages.add(page);
            } catch (RuntimeException unreadable) {
                pages.add(null);
                complete = false;
            }
        }
        AccessibilityChecker.Report result =
                AccessibilityChecker.checkDocument(coreDocument, pages);
        List<PdfUaReport.Finding> findings = new ArrayList<>();
        for (AccessibilityChecker.Finding finding : result.findings()) {
            PdfUaReport.Severity severity = switch (finding.severity()) {
                case VIOLATION -> PdfUaReport.Severity.VIOLATION;
                case ADVISORY -> PdfUaReport.Severity.ADVISORY;
                case UNCHECKED -> PdfUaReport.Severity.UNCHECKED;
            };
            findings.add(new PdfUaReport.Finding(
                    severity, finding.clause(), finding.message()));
        }
        return new PdfUaReport(findings, complete && result.compliant());
    }

    public byte[] sign(PrivateKey key, List<X509Certificate> chain) throws PdfException {
        throw LicenseErrors.licenseException("PdfDocument.sign");
    }

    public byte[] sign(PrivateKey key, List<X509Certificate> chain,
                       PdfSignatureOptions options) throws PdfException {
        throw LicenseErrors.licenseException("PdfDocument.sign");
    }

    public byte[] addValidationData(PdfValidationData data) throws PdfException {
        throw LicenseErrors.licenseException("PdfDocument.addValidationData");
    }

    public byte[] timestamp(PdfTimestampAuthority authority) throws PdfException {
        throw LicenseErrors.licenseException("PdfDocument.timestamp");
    }

    public void addAttachment(String name, byte[] data, String description) {
        throw LicenseErrors.licenseException("PdfDocument.addAttachment");
    }

    public boolean removeAttachment(String name) {
        throw LicenseErrors.licenseException("PdfDocument.removeAttachment");
    }

    public PdfViewerPreferences viewerPreferences() {
        ViewerPreferencesReader reader = new ViewerPreferencesReader(coreDocument);
        List<Integer> range = Collections.emptyList();
        PdfArray prArr = reader.getPrintPageRange();
        if (prArr != null) {
            List<Integer> tmp = new ArrayList<>(prArr.size());
            for (int i = 0; i < prArr.size(); i++) {
                tmp.add(prArr.getInt(i));
            }
            range = Collections.unmodifiableList(tmp);
        }
        String duplexName = new String(reader.getDuplex().toBytes(), StandardCharsets.US_ASCII);
        // A missing /Duplex is reported as "None", never as an empty name.
        if (duplexName.isEmpty()) {
            duplexName = "None";
        }
        int copies = reader.getNumCopies();
        // A missing or non-positive /NumCopies is reported as 1.
        if (copies < 1) {
            copies = 1;
        }
        return new PdfViewerPreferences(
                reader.isRightToLeft(),
                reader.allowsPrintScaling(),
                copies,
                range,
                duplexName,
                reader.displaysDocTitle()
        );
    }

    public PdfDocument displayDocTitle(boolean on) {
        throw LicenseErrors.licenseException("PdfDocument.displayDocTitle");
    }

    public String language() {
        PdfDictionary root = coreDocument.getRootDictionary();
        return root == null ? "" : root.getString(PdfKey.of("Lang")).toString();
    }

    public PdfDocument language(String tag) {
        throw LicenseErrors.licenseException("PdfDocument.language");
    }

    public List<String> unsupportedSharedFormFeatures() {
        PdfDictionary root = coreDocument.getRootDictionary();
        PdfStream metadata = root != null
                ? root.getIndirect(PdfKey.of("Metadata")) : null;
        if (metadata == null) {
            return Collections.emptyList();
        }
        List<String> names = new ArrayList<>();
        for (SharedFormFeatures.Feature feature
                : new SharedFormFeatures(metadata).features()) {
            names.add(feature.name());
        }
        return Collections.unmodifiableList(names);
    }

    public PdfDocument pageLabels(List<PdfPageLabel> labels) {
        throw LicenseErrors.licenseException("PdfDocument.pageLabels");
    }

    public PdfPermissions permissions() {
        return PdfPermissions.of(coreDocument.getPermissions(true));
    }

    public PdfPermissions userPermissions() {
        return PdfPermissions.of(coreDocument.getPermissions(false));
    }

    public boolean encrypted() {
        // A document with a handler is encrypted. The trailer check also covers an /Encrypt entry
        // for which no handler was built.
        if (coreDocument.getSecurityHandler() != null) {
            return true;
        }
        PdfDictionary trailer = coreDocument.getTrailerDict();
        return trailer != null && trailer.hasKey(PdfKey.of("Encrypt"));
    }

    public Optional<PdfEncryption> encryption() {
        StandardSecurityHandler handler = coreDocument.getSecurityHandler();
        if (handler == null) {
            return Optional.empty();
        }
        // The handler reports the key length in bytes: 16 bytes gives 128 bits and 32 gives 256.
        // Any other length gives empty.
        int keyBits = handler.getKeyLength() * 8;
        return switch (handler.getMethod()) {
            case AES -> keyBits == 256 ? Optional.of(PdfEncryption.AES_256)
                    : keyBits == 128 ? Optional.of(PdfEncryption.AES_128)
                    : Optional.empty();
            case RC4 -> keyBits == 128 ? Optional.of(PdfEncryption.RC4_128)
                    : Optional.empty();
            case NONE -> Optional.empty();
        };
    }

    public boolean openedWithOwnerPassword() {
        StandardSecurityHandler handler = coreDocument.getSecurityHandler();
        return handler != null && handler.isOwnerPasswordMatched();
    }

    public Optional<String> pageLabel(int index) {
        int pageCount = pageCount();
        // Unlike page(), the out-of-range message here states the valid range.
        if (index < 0 || index >= pageCount) {
            throw new PdfArgumentException(
                    "page index " + index + " out of range [0, " + pageCount + ")");
        }
        return new PageLabelReader(coreDocument)
                .labelAt(index)
                .map(Chars::toString);
    }

    public int flattenForm() {
        throw LicenseErrors.licenseException("PdfDocument.flattenForm");
    }

    public int flattenAnnotations() {
        throw LicenseErrors.licenseException("PdfDocument.flattenAnnotations");
    }

    public PdfForm form() {
        return FormRegistry.createForm(FormRegistry.acquireForm(coreDocument));
    }

    public void enableScripting(PdfScriptOptions options) {
        if (options == null) {
            throw new PdfArgumentException("options must not be null");
        }
        PdfScripting.enableScripting(coreDocument, options);
    }

    public boolean scriptingEnabled() {
        return PdfScripting.getSession(coreDocument) != null;
    }

    public void runOpenActions() {
        PdfScripting.openDocument(coreDocument);
    }

    public void runDocumentAction(PdfActionTrigger trigger) {
        if (trigger == null) {
            throw new PdfArgumentException("trigger must not be null");
        }
        switch (trigger) {
            // Only document-level triggers are accepted, and page triggers go through
            // runPageAction.
            case CLOSE_DOCUMENT, SAVE_DOCUMENT, DOCUMENT_SAVED, PRINT_DOCUMENT,
                    DOCUMENT_PRINTED ->
                    PdfScripting.fireDocumentAction(coreDocument, trigger);
            default ->
                    throw new PdfArgumentException(trigger + " is not a document event");
        }
    }

    public void runPageAction(int pageIndex, PdfActionTrigger trigger) {
        if (pageIndex < 0 || pageIndex >= coreDocument.getPageCount()) {
            throw new PdfArgumentException("page index " + pageIndex + " out of range");
        }
        if (trigger != PdfActionTrigger.OPEN_PAGE
                && trigger != PdfActionTrigger.CLOSE_PAGE) {
            throw new PdfArgumentException(trigger + " is not a page event");
        }
        PdfScripting.firePageAction(
                coreDocument, pageIndex, trigger == PdfActionTrigger.OPEN_PAGE);
    }

    public boolean formMouseMove(int pageIndex, float x, float y, int modifiers) {
        checkFinitePoint(pageIndex, x, y);
        return PdfScripting.onMouseMove(coreDocument, pageIndex, x, y, modifiers);
    }

    public boolean formMouseDown(int pageIndex, float x, float y, int modifiers) {
        checkFinitePoint(pageIndex, x, y);
        return PdfScripting.onMouseDown(coreDocument, pageIndex, x, y, modifiers);
    }

    public boolean formMouseUp(int pageIndex, float x, float y, int modifiers) {
        checkFinitePoint(pageIndex, x, y);
        return PdfScripting.onMouseUp(coreDocument, pageIndex, x, y, modifiers);
    }

    public boolean formKillFocus() {
        return PdfScripting.killFocus(coreDocument);
    }

    public boolean activateLink(int pageIndex, float x, float y, int modifiers) {
        checkFinitePoint(pageIndex, x, y);
        return PdfScripting.onDoubleClick(coreDocument, pageIndex, x, y, modifiers);
    }

    private void checkFinitePoint(int pageIndex, float x, float y) {
        if (pageIndex < 0 || pageIndex >= coreDocument.getPageCount()) {
            throw new PdfArgumentException("page index " + pageIndex + " out of range");
        }
        // NaN and infinite coordinates are rejected before they reach the scripting layer.
        if (!Float.isFinite(x) || !Float.isFinite(y)) {
            throw new PdfArgumentException("the point must be finite, got " + x + ", " + y);
        }
    }

    public Optional<PdfAction> openAction() {
        PdfDictionary root = coreDocument.getRootDictionary();
        if (root == null) {
            return Optional.empty();
        }
        // /OpenAction holds either an action dictionary or a bare destination array, and both are
        // returned as an action.
        PdfDictionary actionDict = root.getDictionary(openActionKey);
        if (actionDict != null) {
            return Optional.ofNullable(PdfActionBuilder.toPdfAction(
                    new Action(actionDict), coreDocument));
        }
        // /OpenAction may be a bare destination array rather than an action.
        PdfArray dest = root.getArray(openActionKey);
        if (dest != null) {
            // A bare destination is returned as a GoTo action with no follow-up actions.
            return Optional.of(new PdfAction.GoTo(
                    PdfActionBuilder.toDestination(
                            new DestinationAction(dest), coreDocument),
                    List.of()));
        }
        return Optional.empty();
    }

    public Map<PdfActionTrigger, PdfAction> additionalActions() {
        PdfDictionary root = coreDocument.getRootDictionary();
        return PdfScripting.collectActions(
                root != null ? root.getDictionary(additionalActionsKey) : null,
                PdfScripting.TriggerGroup.DOCUMENT, coreDocument);
    }

    public Map<String, String> documentJavaScripts() {
        return PdfScripting.getDocumentScripts(coreDocument);
    }

    private String getInfoString(String key) {
        PdfDictionary info = coreDocument.getInfoDict();
        if (info == null) {
            // A missing Info dictionary and a missing entry both read as "", never null.
            return "";
        }
        return info.getString(PdfKey.of(key)).toString();
    }

    public void removePage(int index) {
        checkPageIndex(index);
        // The baseline is taken before the tree changes, so the removal lands in the next
        // incremental update.
        prepareIncremental();
        int removedRef = coreDocument.removePage(index);
        if (removedRef == 0) {
            throw new PdfException("page " + index + " could not be removed");
        }
        // The removed page object is emptied and marked changed, so an incremental update
        // overwrites it rather than leaving the old page readable from the file.
        coreDocument.nullifyObject(removedRef);
        changedObjects.add(removedRef);
        // Page indexes shifted, so cached pages are dropped and every page tree node is marked for
        // rewrite.
        clearPageCache();
    }

    public void movePage(int from, int to) {
        movePages(new int[]{from}, to);
    }

    public void movePages(int[] indices, int destination) {
        if (indices == null || indices.length == 0) {
            throw new PdfArgumentException("indices must not be empty");
        }
        int pages = pageCount();
        // destination counts positions among the pages that are not moved. With 5 pages and 2
        // moved it may be 0 to 3. Every index must be in range and appear once, and all checks are
        // combined so any failure gives one error.
        boolean valid =
                indices.length <= pages && destination >= 0 && destination <= pages - indices.length;
        Set<Integer> seen = new HashSet<>();
        for (int index : indices) {
            valid &= index >= 0 && index < pages && seen.add(index);
        }
        if (!valid) {
            throw new PdfArgumentException("cannot move " + indices.length
                    + " page(s) to index " + destination + " in a document of " + pages);
        }
        prepareIncremental();

        // The dictionaries are captured by index before the move, because the indexes no longer
        // name the same pages afterwards.
        List<PdfDictionary> movedPages = new ArrayList<>();
        for (int index : indices) {
            if (index >= 0 && index < pages) {
                PdfDictionary page = coreDocument.getPage(index);
                if (page != null) {
                    PageTreeBase.setPageDefaults(page);
                    movedPages.add(page);
                }
            }
        }
        // A copy is passed, so the core cannot change the caller's array.
        if (!coreDocument.movePages(indices.clone(), destination)) {
            throw new PdfArgumentException("cannot move " + indices.length
                    + " page(s) to index " + destination + " in a document of " + pageCount());
        }
        for (PdfDictionary page : movedPages) {
            PageTreeBase.inheritPageAttributes(page);
            // Each moved page is marked, because its inherited attributes may have changed after
            // the move.
            changedObjects.add(page.getObjectNumber());
        }
        // The page order changed, so cached pages no longer match the tree.
        clearPageCache();
    }

    public PdfPage insertPage(int index, PdfPage page) {
        throw LicenseErrors.licenseException("PdfDocument.insertPage");
    }

    private static boolean isCertificateEncrypted(CoreDocument document) {
        try {
            PdfDictionary trailer = document.getTrailerDict();
            if (trailer == null) {
                return false;
            }
            PdfDictionary encrypt = trailer.getDictionary(
                    PdfKey.of("Encrypt"));
            // Any failure while inspecting /Encrypt counts as "not certificate-encrypted", so
            // parseFailure falls back to the password message.
            return encrypt != null && StandardSecurityHandler.isAdobePubSec(encrypt);
        } catch (RuntimeException e) {
            return false;
        }
    }

    public PdfPage clonePage(int index, int destination) {
        checkPageIndex(index);
        if (destination < 0 || destination > pageCount()) {
            throw new PdfArgumentException("cannot insert at index " + destination
                    + " in a document of " + pageCount());
        }
        importPages(this, destination, index);
        // The copy sits at destination after the insert.
        return page(destination);
    }

    public PdfPage clonePage(int index) {
        return clonePage(index, pageCount());
    }

    public PdfPage clonePage(int index, int destination, int copies) {
        checkPageIndex(index);
        if (destination < 0 || destination > pageCount()) {
            throw new PdfArgumentException("cannot insert at index " + destination
                    + " in a document of " + pageCount());
        }
        if (copies <= 0) {
            throw new PdfArgumentException("copies must be positive, was " + copies);
        }
        int[] indices = new int[copies];
        // Every element names the same source page. importPages shifts same-document indexes at or
        // after destination, so each copy reads the original page.
        Arrays.fill(indices, index);
        importPages(this, destination, indices);
        return page(destination);
    }

    public void importPages(PdfDocument source, int index, int... indices) {
        if (source == null) {
            throw new PdfArgumentException("source must not be null");
        }
        // The source's file must still be readable, otherwise pages not yet loaded would be copied
        // with objects missing.
        source.ensureReadable("copying its pages would copy them");
        if (index < 0 || index > pageCount()) {
            throw new PdfArgumentException("cannot insert at index " + index
                    + " in a document of " + pageCount());
        }
        int[] requested = indices;
        // null or empty means every page of the source, in order.
        if (requested == null || requested.length == 0) {
            requested = new int[source.pageCount()];
            for (int i = 0; i < requested.length; i++) {
                requested[i] = i;
            }
        }
        for (int pageIndex : requested) {
            if (pageIndex < 0 || pageIndex >= source.pageCount()) {
                throw new PdfArgumentException("no page " + pageIndex
                        + " in the source document");
            }
        }
        // The source's page edits are collected before its pages are read for copying.
        source.refreshPageCache();
        prepareIncremental();

        boolean sameDocument = source == this;
        // The link destinations are read out before anything moves.
        LinkDestinations links =
                LinkDestinations.create(source.coreDocument, requested, sameDocument);

        // Within this document, each earlier insertion shifts the pages at or
        // after the insertion point.
        int[] adjusted = requested.clone();
        if (sameDocument) {
            for (int i = 0; i < adjusted.length; i++) {
                if (adjusted[i] >= index) {
                    adjusted[i] += i;
                }
            }
        }
        try {
            if (!new PageCopier(coreDocument, source.coreDocument).copyPages(adjusted, index)) {
                throw new PdfException("the pages could not be copied");
            }
            for (int i = 0; i < adjusted.length; i++) {
                PdfDictionary inserted = coreDocument.getPage(index + i);
                if (inserted != null) {
                    PageTreeBase.inheritPageAttributes(inserted);
                }
            }
            // Link destinations read before the copy are pointed at the inserted pages, and the
            // objects they touch are marked for the update.
            changedObjects.addAll(links.resolveDestinations(coreDocument, index));
        } finally {
            // Cleared even on failure, because some pages may already have been inserted.
            clearPageCache();
        }
    }

    public void importPagesNUp(PdfDocument source, PageSize sheet, int pagesAcross, int pagesDown) {
        throw LicenseErrors.licenseException("PdfDocument.importPagesNUp");
    }

    public void importPagesBooklet(PdfDocument source, PageSize sheet) {
        throw LicenseErrors.licenseException("PdfDocument.importPagesBooklet");
    }

    public void importPagesBooklet(PdfDocument source) {
        throw LicenseErrors.licenseException("PdfDocument.importPagesBooklet");
    }

    public void reversePages() {
        int pages = pageCount();
        if (pages < 2) {
            return;
        }
        // Example: 3 pages give {2, 1, 0}, moved to the front.
        int[] indices = new int[pages];
        for (int i = 0; i < pages; i++) {
            indices[i] = pages - 1 - i;
        }
        movePages(indices, 0);
    }

    public void interleave(PdfDocument other) {
        interleave(other, false);
    }

    public void interleave(PdfDocument other, boolean reverseOther) {
        if (other == null) {
            throw new PdfArgumentException("other must not be null");
        }
        int mine = pageCount();
        int theirs = other.pageCount();
        // An empty other document leaves this one unchanged.
        if (theirs == 0) {
            return;
        }
        // The other document's pages are appended, in reverse when asked.
        int[] selection = new int[theirs];
        for (int i = 0; i < theirs; i++) {
            selection[i] = reverseOther ? theirs - 1 - i : i;
        }
        importPages(other, mine, selection);
        if (mine == 0) {
            // With no pages of this document there is nothing to weave against.
            return;
        }

        // Alternate one page of each group. The copies now sit at
        // mine..mine+theirs-1; the longer group's remainder follows at the end.
        int[] order = new int[mine + theirs];
        int position = 0;
        for (int i = 0; i < Math.max(mine, theirs); i++) {
            if (i < mine) {
                order[position++] = i;
            }
            if (i < theirs) {
                order[position++] = mine + i;
            }
        }
        movePages(order, 0);
    }

    public void append(PdfDocument source) {
        importPages(source, pageCount());
    }

    public PdfDocument extractPages(int... indices) {
        // Empty or null indices copy every page into the new document.
        PdfDocument extracted = new PdfDocument();
        extracted.importPages(this, 0, indices);
        return extracted;
    }

    private void checkPageIndex(int pageIndex) {
        if (pageIndex < 0 || pageIndex >= pageCount()) {
            throw new PdfArgumentException("page " + pageIndex
                    + " of " + pageCount());
        }
    }

    /** Drops the cached pages and marks every node of the page tree as changed. */
    private void clearPageCache() {
        // Only intermediate nodes (those with /Kids) are pushed and marked. Leaf pages are not.
        pageCache.clear();
        PdfDictionary pagesDict = coreDocument.getPagesDict();
        if (pagesDict != null) {
            changedObjects.add(pagesDict.getObjectNumber());
        }
        List<PdfDictionary> stack = new ArrayList<>();
        // An identity visit set stops a page tree whose /Kids links form a cycle.
        Set<PdfDictionary> seen =
                Collections.newSetFromMap(new IdentityHashMap<>());
        if (pagesDict != null) {
            stack.add(pagesDict);
        }

        while (!stack.isEmpty()) {
            // An explicit stack rather than recursion, so a deep page tree cannot overflow the
            // call stack.
            PdfDictionary node = stack.remove(stack.size() - 1);
            if (!seen.add(node)) {
                continue;
            }
            if (node.getObjectNumber() != 0) {
                changedObjects.add(node.getObjectNumber());
            }
            PdfArray kids = node.getArray(kidsKey);
            for (int i = 0; kids != null && i < kids.size(); i++) {
                PdfDictionary kid = kids.getDictionary(i);
                if (kid != null && kid.hasKey(kidsKey)) {
                    stack.add(kid);
                }
            }
        }
    }

    private static final PdfKey kidsKey = PdfKey.of("Kids");

    public PdfPage page(int index) {
        int count = pageCount();
        if (index < 0 || index >= count) {
            throw new PdfArgumentException(
                    "page index " + index + " out of range [0, " + count + ")");
        }
        // pageLock covers the cache, loadedPages and eviction, so concurrent page() calls cannot
        // corrupt the access-ordered map.
        pageLock.lock();
        try {
            PdfPage cached = pageCache.get(index);
            if (cached != null) {
                return cached;
            }
            PdfDictionary dict = coreDocument.getPage(index);
            if (dict == null) {
                throw new PdfParseException("page " + index + " could not be loaded");
            }
            PdfPage page = PageAccess.createPage(new CorePage(coreDocument, dict));
            PageAccess.setAccessHook(page, this::refreshPageCache);
            // Runs when the page reports a change: the baseline is taken and the page is tracked,
            // so its references are collected at the next save.
            PageAccess.setChangeHook(page, () -> {
                prepareIncremental();
                trackPage(page);
            });
            pageCache.put(index, page);
            loadedPages.add(page);
            // The page just added is passed as currentPage, so it is never the one evicted.
            evictPages(page);
            return page;
        } finally {
            pageLock.unlock();
        }
    }
}
