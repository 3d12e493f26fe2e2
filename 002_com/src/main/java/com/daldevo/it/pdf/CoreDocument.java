package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Document view that layers in-memory catalog, trailer, info and version overrides over the loaded
 * document, and edits its page tree.
 */
public final class CoreDocument {
  private static PdfKey nameOf(String s) { return PdfKey.of(s.getBytes(StandardCharsets.US_ASCII)); }
  private static final PdfKey PAGES_NAME = nameOf("Pages");
  private static final PdfKey PAGE_NAME = nameOf("Page");
  private static final PdfKey KIDS_NAME = nameOf("Kids");
  private static final PdfKey COUNT_NAME = nameOf("Count");
  private static final PdfKey PARENT_NAME = nameOf("Parent");
  private static final PdfKey TYPE_NAME = nameOf("Type");
  private static final PdfKey CATALOG_NAME = nameOf("Catalog");
  private static final PdfKey ROOT_NAME = nameOf("Root");
  // Doc-info dictionary key.
  private static final PdfKey INFO_NAME = nameOf("Info");

  private final PdfFileParser parser = new PdfFileParser();

  public int getPermissions(boolean owner) {
    return parser.getPermissions(owner);
  }
  public CryptParams getDecryptor() {
    return parser.getDecryptor();
  }
  public StandardSecurityHandler getSecurityHandler() {
    return parser.getSecurityHandler();
  }

  // Encrypt dictionary and metadata object number overrides. `-1` = no override (read from the
  // loaded document at getter time).
  private volatile int encryptDictNum = -1;
  private volatile int metadataNum = -1;

  public int getEncryptDictNum() {
    int o = encryptDictNum;
    return (o >= 0) ? o : parser.getEncryptDictNum();
  }
  public int getMetadataNum() {
    int o = metadataNum;
    return (o >= 0) ? o : parser.getMetadataNum();
  }
  public void setEncryptAndMetadataNums(int encryptNum, int metadataNum) {
    // Negative values are clamped to 0. Because 0 passes the >= 0 test, the loaded values are
    // never consulted after setEncryptAndMetadataNums.
    this.encryptDictNum = Math.max(0, encryptNum);
    this.metadataNum = Math.max(0, metadataNum);
  }

  // In-memory catalog/trailer/info; when null, the loaded document's are
  // used. `pdfResourceCache` is created on first access.
  private PdfDictionary catalog;
  private PdfDictionary trailer;
  private PdfDictionary info;
  private volatile PdfResourceCache pdfResourceCache;
  // Guards the lazy pdfResourceCache init.
  private final Object pdfResourceCacheLock = new Object();
  // Per-key caches, created on first access.
  private final Map<Object, Map<Object, Object>> resourceCache = new ConcurrentHashMap<>();
  // Monitor for page counting.
  private final Object lock = new Object();

  /** The document monitor. */
  public Object getLock() { return lock; }

  /** The per-key cache map, created on first access. */
  @SuppressWarnings("unchecked")
  public <K, V> Map<K, V> getCache(Object key) {
    // computeIfAbsent gives concurrent callers the same map for a key. The cast is unchecked, so
    // every caller using a key must use the same K and V.
    return (Map<K, V>) resourceCache.computeIfAbsent(key, k -> new ConcurrentHashMap<>());
  }

  /**
   * Builds an empty document: an empty {@code /Pages} root and a catalog
   * pointing at it, both added to the object store, plus an in-memory
   * trailer whose {@code /Root} refers to the catalog.
   */
  public void initialize() {
      ObjectTable table = getObjectStore();
      PdfDictionary pages = new PdfDictionary();
      pages.put(TYPE_NAME, new PdfName(PAGES_NAME));
      pages.put(KIDS_NAME, new PdfArray());
      pages.put(COUNT_NAME, new PdfNumber(0));
      // The pages root is numbered first so the catalog can refer to it.
      int pagesNo = table.addNew(pages);

      PdfDictionary catalog = new PdfDictionary();
      catalog.put(TYPE_NAME, new PdfName(CATALOG_NAME));
      catalog.put(PAGES_NAME, new PdfReference(table, pagesNo));
      int catalogNo = table.addNew(catalog);

      // With catalog set, getRootDictionary prefers it and getVersion reports 17.
      this.catalog = catalog;
      this.trailer = new PdfDictionary();
      this.trailer.put(ROOT_NAME, new PdfReference(table, catalogNo));
  }

  /** The document's cache of fonts and colour spaces, created on first access. */
  public PdfResourceCache getPdfResourceCache() {
      // Double-checked init. The field is volatile so the unlocked read sees a fully built cache.
      PdfResourceCache existing = pdfResourceCache;
      if (existing != null) return existing;
      synchronized (pdfResourceCacheLock) {
          if (pdfResourceCache == null) pdfResourceCache = new PdfResourceCache(this);
          return pdfResourceCache;
      }
  }

  // ── kept via delegation ─────────────────────────────────────
  public boolean open(SpanFilter input, PdfKey userPassword) {
    return parser.open(input, userPassword);
  }

  public boolean open(SpanFilter input, PdfKey userPassword, Credential credential) {
    return parser.open(input, userPassword, credential);
  }

  public PdfFileParser.LoadStatus getLoadStatus() {
    return parser.getStatus();
  }

  public ObjectTable getObjectStore() {
    return parser.getObjectStore();
  }

  public PdfDictionary getRootDictionary() {
    return (catalog != null) ? catalog : parser.getCatalog();
  }

  /** Same as {@link #getRootDictionary}. */
  public PdfDictionary getCatalog() { return getRootDictionary(); }

  // File-version override; 0 means none. A document built by initialize
  // reports 17 when no override is set.
  private int pdfVersion;

  public int getVersion() {
    // Precedence is explicit override, then 17 for a document built by initialize, then the loaded
    // document.
    return pdfVersion != 0 ? pdfVersion : (catalog != null ? 17 : parser.getVersion());
  }

  private boolean dirty;

  public boolean isModified() { return dirty; }

  /** Clears the modified flag. */
  public void clearModified() { dirty = false; }

  // Accepts 10..17; any other value clears the override.
  public void setPdfVersion(int v) {
    // For example, 15 is kept, while 9 or 20 become 0 and fall back to the default.
    pdfVersion = (v >= 10 && v <= 17) ? v : 0;
  }

  // ── kept (already pure views; delegate to parser) ─────────────
  public int getObjectCount() {
    return parser.getObjectCount();
  }
  public long getStartXref() {
    return parser.getStartXref();
  }
  public boolean isXrefIntact() {
    return !parser.isRebuilt();
  }
  public int getGeneration(int objNum) {
    return parser.getGeneration(objNum);
  }
  public PdfDictionary getTrailerDict() {
    return (trailer != null) ? trailer : parser.getTrailer();
  }
  public PdfDictionary getInfoDict() {
    return (info != null) ? info : parser.getInfo();
  }
  /** Returns the catalog's {@code /Pages} root, or null. */
  public PdfDictionary getPagesDict() {
    PdfDictionary root = getRootDictionary();
    return root == null ? null : root.getDictionary(PAGES_NAME);
  }

  /** Total page count, walking the {@code /Kids} hierarchy and caching
   *  {@code /Count} on the nodes it totals. */
  public int getPageCount() {
    // Held because counting can write /Count and /Type into tree nodes.
    synchronized (lock) {
      return countPages();
    }
  }

  /**
   * Counts the pages under {@code /Pages}: 0 without a root, 1 for a root
   * without {@code /Kids}, and 0 when the walk gives up.
   */
  private int countPages() {
    PdfDictionary pages = getPagesDict();
    if (pages == null) return 0;
    if (!pages.hasKey(KIDS_NAME)) return 1;
    Set<PdfDictionary> path = new HashSet<>();
    path.add(pages);
    Integer n = countPagesIn(pages, path, 0);
    return n != null ? n : 0;
  }

  // Deepest page-tree level the walkers descend to.
  private static final int MAX_PAGE_TREE_DEPTH = 50;

  // Sums the pages under dict. A /Count in (0, 1048575) is trusted as-is;
  // otherwise the total is computed and stored as /Count. Kids already on
  // the active path are skipped. Returns null once the total reaches
  // 1048575.
  private Integer countPagesIn(PdfDictionary dict, Set<PdfDictionary> path, int depth) {
    int count = dict.getInt(COUNT_NAME);
    // A cached count in range skips the walk. Zero, negative, or 1048575 and above forces a
    // recount.
    if (count > 0 && count < 1048575) return count;

    PdfArray kids = dict.getArray(KIDS_NAME);
    if (kids == null) return 0;

    // Below the depth limit a subtree contributes 0 pages and is not cached.
    if (depth > MAX_PAGE_TREE_DEPTH) {
      return 0;
    }

    int total = 0;
    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary kid = kids.getDictionary(i);
      if (kid == null) continue;
      if (!path.contains(kid)) {
        if (isPagesNode(kid)) {
          path.add(kid);
          Integer sub = countPagesIn(kid, path, depth + 1);
          // path holds only the current chain. A node reached again through another branch is
          // therefore counted again.
          path.remove(kid);
          if (sub == null) return null;
          total += sub;
        } else {
          total++;
        }
        // null propagates to the top, where countPages returns 0. /Count is not written on any
        // node of an aborted walk.
        if (total >= 1048575) return null;
      }
    }

    // A total of 0 is stored but fails the > 0 test, so it is recomputed on every call.
    dict.put(COUNT_NAME, new PdfNumber(total));
    return total;
  }

  private static boolean isPagesNode(PdfDictionary node) {
    PdfKey type = node.getNameObject(TYPE_NAME);
    if (PAGES_NAME.equals(type)) return true;
    if (PAGE_NAME.equals(type)) return false;

    // Neither /Pages nor /Page: classify by /Kids and record the result
    // as /Type.
    boolean hasKids = node.hasKey(KIDS_NAME);
    // Classifying a node writes /Type into it, so counting pages can modify the document.
    node.put(TYPE_NAME, new PdfName(hasKids ? PAGES_NAME : PAGE_NAME));
    return hasKids;
  }

  /** Returns the 0-indexed {@code pageIndex}-th page, or {@code null}.
   *  Walks the tree in document order maintaining a countdown. */
  public PdfDictionary getPage(int pageIndex) {
    PdfDictionary root = getPagesDict();
    if (root == null) return null;
    if (pageIndex < 0) return null;
    // The countdown starts one past the index. For example, index 0 starts at 1, and the first
    // page seen brings it to 0 and is returned.
    return findPageByCountdown(root, new PageCursor(pageIndex + 1), 0);
  }

  // Mutable countdown shared across the recursive walk.
  static final class PageCursor {
    int remaining;     // counts down as pages are seen
    boolean exhausted; // walk aborted at the depth limit
    PageCursor(int remaining) { this.remaining = remaining; }
  }

  private PdfDictionary findPageByCountdown(PdfDictionary node, PageCursor cur, int depth) {
    if (cur.remaining < 0 || cur.exhausted) return null;
    PdfArray kids = node.getArray(KIDS_NAME);
    if (kids == null) {
      // Reached only when the walk starts at a root without /Kids. The root counts as page 0
      // unless its /Type is /Pages.
      if (cur.remaining != 1) return null;
      if (isPagesNode(node)) {
        // A /Pages node without /Kids is not a page.
        return null;
      }
      return node;
    }
    if (depth > MAX_PAGE_TREE_DEPTH) {
      // exhausted stops the whole walk, not just this branch.
      cur.exhausted = true;
      return null;
    }
    for (int i = 0; i < kids.size() && cur.remaining != 0; i++) {
      // A direct kid is added to the object store and replaced by a reference before it is read.
      kids.makeIndirectAt(i, getObjectStore());
      PdfDictionary kid = kids.getDictionary(i);
      if (kid == null) continue;  // null kid is skipped, as when counting
      // A kid that is its own parent is skipped.
      if (node == kid) {
        continue;
      }
      // Leaf-vs-node dispatch by /Kids presence.
      if (!kid.hasKey(KIDS_NAME)) {
        cur.remaining--;
        if (cur.remaining == 0) return kid;
      } else {
        PdfDictionary hit = findPageByCountdown(kid, cur, depth + 1);
        // Stop when the page was found inside the subtree or the walk aborted. Otherwise keep
        // scanning with the reduced countdown.
        if (cur.remaining == 0 || cur.exhausted) return hit;
      }
    }
    return null;
  }

  // ───────────────────────────────────────────────────────────────
  // Write side: page-tree mutation and value creation.

  // Gives a page-tree node that is reached a second time its own copy, so
  // every node appears under a single parent.
  private void normalizeTree() {
    PdfDictionary pages = getPagesDict();
    if (pages == null) return;
    // Identity comparison means only the same object counts as a repeat, not a dictionary with
    // equal content.
    Set<PdfDictionary> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    seen.add(pages);
    normalizeKids(pages, seen, 0);
  }

  private void normalizeKids(PdfDictionary node, Set<PdfDictionary> seen, int depth) {
    if (depth > MAX_PAGE_TREE_DEPTH) return;
    PdfArray kids = node.getArray(KIDS_NAME);
    if (kids == null) return;
    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary kid = kids.getDictionary(i);
      if (kid != null) {
        if (!seen.add(kid)) {
          PdfObject copy = kid.copy();
          PdfDictionary dup = copy != null ? copy.asDictionary() : null;
          if (dup == null) {
            continue;
          }
          int dupNo = getObjectStore().addNew(dup);
          // The copy's /Parent is the node whose /Kids reached it a second time.
          dup.put(PARENT_NAME, new PdfReference(getObjectStore(), node.getObjectNumber()));
          // Only this /Kids slot is redirected. The first parent keeps the original.
          kids.set(i, new PdfReference(getObjectStore(), dupNo));
          seen.add(dup);
          kid = dup;
        }
        normalizeKids(kid, seen, depth + 1);
      }
    }
  }

  /**
   * The root's {@code /Kids} array. When absent, it is created holding one
   * new {@code /Page} whose {@code /Parent} is the root. Returns null
   * without a root.
   */
  public PdfArray getKidsArray() {
    PdfDictionary pages = getPagesDict();
    if (pages == null) return null;
    PdfArray kids = pages.getArray(KIDS_NAME);
    if (kids != null) return kids;
    PdfArray created = new PdfArray();
    PdfDictionary page = new PdfDictionary();
    page.put(TYPE_NAME, new PdfName(PAGE_NAME));
    int pageNo = getObjectStore().addNew(page);
    page.put(PARENT_NAME, new PdfReference(getObjectStore(), pages.getObjectNumber()));
    created.add(new PdfReference(getObjectStore(), pageNo));
    pages.put(KIDS_NAME, created);
    return created;
  }

  /**
   * Replaces object {@code pageObjectNum} in the table with a
   * {@link PdfNull}, unless it is still one of the document's pages.
   * Nothing happens for object number 0 or a document without pages.
   *
   * @throws IllegalStateException if the table refuses the write.
   */
  public void nullifyObject(int pageObjectNum) {
    // Objects that are still pages are never nulled.
    int count = getPageCount();
    if (pageObjectNum == 0 || count <= 0) return;
    for (int i = 0; i < count; i++) {
      PdfDictionary page = getPage(i);
      if (page != null && page.getObjectNumber() == pageObjectNum) return;
    }
    ObjectTable table = getObjectStore();
    // The object is discarded before the write that replaces it with PdfNull.
    table.discard(pageObjectNum);
    if (!table.putIfNewer(pageObjectNum, new PdfNull())) {
      throw new IllegalStateException("page object " + pageObjectNum + " could not be nulled");
    }
  }

  /**
   * Reorder by extraction: pull |pageIndices| out in the order given
   * and then insert them contiguously starting at |destIndex|.
   * Validates all indices before any mutation; rejects duplicates,
   * out-of-range indices, or a destIndex that wouldn't fit the list
   * after extraction.
   */
  public boolean movePages(int[] pageIndices, int destIndex) {
    // Normalizing first gives each page a single parent, so removal and insertion each touch one
    // /Kids slot.
    normalizeTree();
    int count = getPageCount();
    // With 5 pages and 2 to move, destIndex must be between 0 and 3.
    if (count <= 0 || pageIndices == null || pageIndices.length == 0
        || pageIndices.length > count || destIndex < 0
        || destIndex > count - pageIndices.length) return false;
    // Pre-validate and capture each page in pageIndices order.
    Set<Integer> seen = new HashSet<>();
    List<PdfDictionary> pages = new ArrayList<>();
    int[] sorted = new int[pageIndices.length];
    for (int j = 0; j < pageIndices.length; j++) {
      int idx = pageIndices[j];
      if (idx < 0 || idx >= count) return false;
      if (!seen.add(idx)) return false;
      PdfDictionary p = getPage(idx);
      if (p == null) return false;
      pages.add(p);
      sorted[j] = idx;
    }
    // Only the removal order is sorted; pages keeps the caller's order. For example, [A B C D E]
    // with [3,0] and destIndex 1 becomes [B C E], then [B D A C E].
    Arrays.sort(sorted);
    // Remove from highest to lowest
    // so lower-indexed positions don't shift during removal.
    for (int j = sorted.length - 1; j >= 0; j--) {
      if (removePage(sorted[j]) == 0) return false;
    }
    // Insert in original order (pages.get(0) lands at destIndex
    // first, pages.get(1) right after, etc.).
    for (int j = 0; j < pages.size(); j++) {
      // A false result here comes after all removals have already happened.
      if (!insertPage(destIndex + j, pages.get(j))) return false;
    }
    return true;
  }

  /** Inserts {@code page} as the {@code atIndex}-th page, updating
   *  {@code /Kids}, the {@code /Count}s on the way and the page's
   *  {@code /Parent}. */
  public boolean insertPage(int atIndex, PdfDictionary page) {
    normalizeTree();
    PdfDictionary pages = getPagesDict();
    if (pages == null || page == null) return false;
    int count = getPageCount();
    if (atIndex < 0 || atIndex > count) return false;
    // Appending always goes to the root's /Kids, not to the parent of the last page.
    if (atIndex == count) {
      // Append to the root's /Kids (created if absent) and bump /Count.
      getKidsArray().add(new PdfReference(getObjectStore(), page.getObjectNumber()));
      pages.put(COUNT_NAME, new PdfNumber(count + 1));
      page.put(PARENT_NAME, new PdfReference(getObjectStore(), pages.getObjectNumber()));
      return true;
    }
    return insertOrRemovePage(pages, atIndex, page, true, new HashSet<>());
  }

  /** Removes the |atIndex|-th page. Returns the removed page's object
   *  number, or {@code 0} on failure. */
  public int removePage(int atIndex) {
    normalizeTree();
    PdfDictionary pages = getPagesDict();
    if (pages == null) return 0;
    int count = getPageCount();
    if (atIndex < 0 || atIndex >= count) return 0;
    PdfDictionary removed = getPage(atIndex);
    if (removed == null) return 0;
    // The page is looked up before removal, so its object number is still known afterwards.
    if (!insertOrRemovePage(pages, atIndex, null, false, new HashSet<>())) return 0;
    return removed.getObjectNumber();
  }

  // ── internal walking primitives ─────────────────────────────────

  /**
   * Insert/remove walker over the /Kids hierarchy. Kids without /Kids
   * count as one page; interior kids are skipped by their /Count. On
   * success /Count is adjusted on every node from the leaf's parent up to
   * {@code node}.
   *
   * @param node current walker position (root on entry)
   * @param atIndex zero-based page index within {@code node}
   * @param newPage new page to insert, or {@code null} for remove
   * @param isInsert true → insert at atIndex; false → remove at atIndex
   * @param path interior nodes already entered (cycle guard)
   * @return true on success.
   */
  private boolean insertOrRemovePage(PdfDictionary node, int atIndex, PdfDictionary newPage,
                             boolean isInsert, Set<PdfDictionary> path) {
    PdfArray kids = node.getArray(KIDS_NAME);
    if (kids == null) return false;
    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary kid = kids.getDictionary(i);
      if (kid == null) continue;
      // Leaf status here means no /Kids array, which is not the same as isPagesNode's /Type test.
      if (kid.getArray(KIDS_NAME) == null) {
        // Leaf-like: consume one slot
        if (atIndex == 0) {
          if (isInsert) {
            // Insert newPage before kid[i] and point its /Parent here.
            kids.insert(i, new PdfReference(getObjectStore(), newPage.getObjectNumber()));
            newPage.put(PARENT_NAME, new PdfReference(getObjectStore(), node.getObjectNumber()));
          } else {
            kids.remove(i);
          }
          // This adjusts only the direct parent. Ancestors are adjusted as the recursion unwinds.
          int countInt = node.getInt(COUNT_NAME);
          node.put(COUNT_NAME, new PdfNumber(countInt + (isInsert ? 1 : -1)));
          return true;
        }
        atIndex--;
        continue;
      }
      // Node-like: check /Count to see if atIndex falls inside.
      int subCount = kid.getInt(COUNT_NAME);
      // Relies on the kid's /Count. With /Count 3 and atIndex 3, the kid is passed and atIndex
      // becomes 0 for the next sibling.
      if (atIndex < subCount) {
        // Entering an interior node twice fails the whole operation.
        if (!path.add(kid)) return false;
        if (!insertOrRemovePage(kid, atIndex, newPage, isInsert, path)) return false;
        // Parent-node count bump: +1 on insert, −1 on remove.
        int countInt = node.getInt(COUNT_NAME);
        node.put(COUNT_NAME, new PdfNumber(countInt + (isInsert ? 1 : -1)));
        return true;
      }
      atIndex -= subCount;
    }
    // An index past every kid returns false with no change made.
    return false;
  }

  /**
   * Returns the zero-based index of the page whose object number is
   * {@code objectNumber}, or -1.
   */
  public int findPage(int objectNumber) {
    PdfDictionary root = getPagesDict();
    if (root == null || objectNumber == 0) return -1;
    // A one-element array serves as a counter shared across the recursion.
    int[] next = {0};
    return locatePage(root, objectNumber, next, 0);
  }

  private int locatePage(PdfDictionary node, int objectNumber, int[] next, int depth) {
    if (depth > MAX_PAGE_TREE_DEPTH) return -1;
    PdfArray kids = node.getArray(KIDS_NAME);
    if (kids == null) {
      // A leaf's index is the number of leaves seen before it.
      if (node.getObjectNumber() == objectNumber) return next[0];
      next[0]++;
      return -1;
    }
    for (int i = 0; i < kids.size(); i++) {
      PdfDictionary kid = kids.getDictionary(i);
      // Null kids do not advance the index here.
      if (kid == null) continue;
      // A kid that is its own parent is skipped.
      if (kid == node) continue;
      int target = locatePage(kid, objectNumber, next, depth + 1);
      if (target >= 0) return target;
    }
    return -1;
  }

  // ── value creation ──────────────────────────────────────────────

  /** Wraps {@code dict} in a new stream, adds it to the object store and
   *  records its object number. */
  public PdfStream addIndirect(PdfDictionary dict) {
    PdfStream stream = new PdfStream(dict);
    getObjectStore().addNew(stream);
    // The number is read after addNew and recorded for isRegistered.
    liveObjectIds.add(stream.getObjectNumber());
    return stream;
  }

  private final Set<Integer> liveObjectIds = ConcurrentHashMap.newKeySet();

  public boolean isRegistered(PdfStream stream) {
    // Registration is checked by object number only.
    return stream != null && liveObjectIds.contains(stream.getObjectNumber());
  }

  public void setInfo(PdfKey key, String value) {
    PdfDictionary info = getInfoDict();
    // The first call creates the info dictionary and keeps it as the in-memory override, so later
    // calls reuse it.
    if (info == null) {
      info = new PdfDictionary();
      int infoNum = getObjectStore().addNew(info);
      PdfDictionary trailer = getTrailerDict();
      if (trailer != null) {
        // It is linked from /Info only when a trailer exists.
        trailer.put(INFO_NAME, new PdfReference(getObjectStore(), infoNum));
      }
      this.info = info;
    }
    // Values are stored as hex strings, replacing any earlier value for the key.
    info.put(key, new PdfHexString(Chars.ofString(value).view()));
  }
}
