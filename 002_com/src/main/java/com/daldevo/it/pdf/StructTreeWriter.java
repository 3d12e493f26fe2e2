package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the {@code StructTreeRoot} tree at save time from the structure
 * recorded while tagging.
 *
 * <p>The writer lives in the per-document
 * {@link CoreDocument#getCache(Object) cache}; a document without a writer is
 * left untouched at save.  A structure tree already present on a loaded
 * document is extended in place rather than replaced.
 */
public final class StructTreeWriter {

	private static final PdfKey typeKey = PdfKey.of("Type");
	private static final PdfKey structTypeKey = PdfKey.of("S");
	private static final PdfKey parentKey = PdfKey.of("P");
	private static final PdfKey kidsKey = PdfKey.of("K");
	private static final PdfKey pageKey = PdfKey.of("Pg");
	private static final PdfKey altKey = PdfKey.of("Alt");
	private static final PdfKey structElemValue = PdfKey.of("StructElem");
	private static final PdfKey treeRootValue = PdfKey.of("StructTreeRoot");
	private static final PdfKey parentTreeKey = PdfKey.of("ParentTree");
	private static final PdfKey nextKeyKey = PdfKey.of("ParentTreeNextKey");
	private static final PdfKey numsKey = PdfKey.of("Nums");
	private static final PdfKey structParentsKey = PdfKey.of("StructParents");
	private static final PdfKey markInfoKey = PdfKey.of("MarkInfo");
	private static final PdfKey markedKey = PdfKey.of("Marked");
	private static final PdfKey langKey = PdfKey.of("Lang");
	private static final PdfKey titleKey = PdfKey.of("T");
	private static final PdfKey actualTextKey = PdfKey.of("ActualText");
	private static final PdfKey attributesKey = PdfKey.of("A");
	private static final PdfKey ownerKey = PdfKey.of("O");
	private static final PdfKey idKey = PdfKey.of("ID");
	private static final PdfKey idTreeKey = PdfKey.of("IDTree");
	private static final PdfKey kidsArrayKey = PdfKey.of("Kids");
	private static final PdfKey namesKey = PdfKey.of("Names");
	private static final PdfKey limitsKey = PdfKey.of("Limits");
	private static final PdfKey mcrValue = PdfKey.of("MCR");
	private static final PdfKey mcidKey = PdfKey.of("MCID");
	private static final PdfKey objrValue = PdfKey.of("OBJR");
	private static final PdfKey objKey = PdfKey.of("Obj");
	private static final PdfKey structParentKey = PdfKey.of("StructParent");
	private static final PdfKey tabsKey = PdfKey.of("Tabs");

	/**
	 * Identity-only keys: a fresh Object equals nothing else, so no other user of the document
	 * cache can collide with the writer's entry.
	 */
	private static final Object storeKey = new Object();
	private static final Object storeValueKey = new Object();

	/** A top-level element recorded directly: its dictionary and its reference. */
	static final class PageMark {
		PdfDictionary page;
		PdfObject pageRef;
	}

	/** The parent-tree entry recorded for one page. */
	static final class MarkedPage {
		int structParent;
		List<Object> markedItems;
		/** Number of items already written in an earlier save. */
		int flushedCount;
		/** When set, new items are appended to this existing array. */
		PdfArray extras;
	}

	/** A structure element as recorded during tagging; resolved to objects at flush. */
	public static final class StructNode {
		String type;
		List<StructNode> children;
		List<ObjectRef> objectRefs;
		/** True when the element is to be written; elements without it are skipped at flush. */
		boolean hasContent;
		/** Marked content belonging directly to this element. */
		List<MarkedRef> markedContent;


		String alternateText;

		String language;

		String actualText;

		PdfObject reference;

		List<Attribute> attributes;

		boolean hasId;

		byte[] idBytes;
	}

	/** An attribute entry: either a value or the elements whose IDs it lists. */
	record Attribute(String owner, String name, PdfObject value, List<StructNode> elements) {
	}

	/** A marked-content reference as recorded during tagging; resolved at flush. */
	record MarkedRef(PdfDictionary content, int mcid) {
	}

	/** An object reference as recorded during tagging; resolved at flush. */
	record ObjectRef(PdfDictionary object, PdfDictionary page) {
	}

	/**
	 * The element structure recorded while content is rendered; resolved
	 * into PDF objects once, at flush.
	 */
	private final List<StructNode> elements = new ArrayList<>();
	/** Pages still need {@code StructParents} and {@code Tabs} entries. */
	private boolean needsMarks;

	private int idCounter;
	/** Open marking scopes; cleared at flush. */
	private final Deque<PageMark> markStack = new ArrayDeque<>();
	/** Top-level elements recorded directly; added as kids of the tree root. */
	private final List<PageMark> pageMarks = new ArrayList<>();
	/** The parent-tree entries recorded per page. */
	private final Map<PdfDictionary, MarkedPage> markedPages = new LinkedHashMap<>();

	private StructTreeWriter() {
	}

	/**
	 * @return the writer attached to {@code document}, or {@code null} when
	 * tagging was never used.
	 */
	private static StructTreeWriter lookupWriter(CoreDocument document) {
		return (StructTreeWriter)document.getCache(storeKey).get(storeValueKey);
	}

	/**
	 * @return {@code true} when {@code document} carries tagging state, i.e.
	 * the structure tree has to be flushed at save.
	 */
	public static boolean isActive(CoreDocument document) {
		if (document == null) {
			return false;
		}
		final StructTreeWriter writer = lookupWriter(document);
		return writer != null;
	}

	/**
	 * Encodes {@code value} as a text string for a structure element entry.
	 */
	private static PdfHexString encodeString(String value) {
		Chars bs = Chars.fromUtf8(PdfKey.of(value.getBytes(StandardCharsets.UTF_8)).view());
		return new PdfHexString(bs.view());
	}

	/**
	 * Materialises the recorded structure tree.  A no-op for a document
	 * without a writer.
	 */
	public static void flush(CoreDocument document, ObjectTable table) {
		final StructTreeWriter writer = lookupWriter(document);
		if (writer != null) {
			writer.writeTree(document, table);
		}
	}

	/**
	 * Writes a new {@code StructTreeRoot} or appends to the existing one,
	 * then clears the recorded state.
	 */
	private void writeTree(CoreDocument document, ObjectTable table) {
		// Only top-level flags count here; a child is reached only through a top-level element
		// that has content.
		boolean hasContent = false;
		for (final StructNode node : elements) {
			hasContent |= node.hasContent;
		}
		final PdfDictionary root = document.getRootDictionary();
		final boolean existing = root != null && root.getDictionary(treeRootValue) != null;
		// When nothing is recorded, no tree is created. With needsMarks, each page of a document
		// without a tree still gets StructParents equal to its index and Tabs S.
		if (pageMarks.isEmpty() && !hasContent) {
			if (needsMarks && !existing) {
				for (int i = 0; i < document.getPageCount(); i++) {
					final PdfDictionary page = document.getPage(i);
					if (page != null) {
						page.put(structParentsKey, new PdfNumber(i));
						// structTypeKey doubles as the name S here; Tabs S asks for structure order.
						page.put(tabsKey, new PdfName(structTypeKey));
					}
				}
				needsMarks = false;
			}
			return;
		}

		if (existing) {
			appendToTree(document, table, root, hasContent);
			clearPending();
			return;
		}

		final PdfDictionary tree = new PdfDictionary();
		tree.put(typeKey, new PdfName(treeRootValue));
		// The root is registered before any element is built, so its reference can be stored as P
		// in the kids below.
		final int treeNumber = table.addNew(tree);
		final PdfObject treeRef = new PdfReference(table, treeNumber);

		final List<PdfObject> docKids = new ArrayList<>();
		for (final PageMark mark : pageMarks) {
			mark.page.put(parentKey, treeRef.copy());
			docKids.add(mark.pageRef.copy());
		}

		final List<StructNode> idEntries = new ArrayList<>();
		final List<ObjectRef> objrRefs = new ArrayList<>();
		final List<PdfObject> objrParents = new ArrayList<>();
		for (final StructNode node : elements) {
			if (node.hasContent) {
				docKids.add(buildElement(node, treeRef, table, idEntries, objrRefs, objrParents));
			}
		}
		// A lone element is stored as K itself rather than in a one-item array; any directly
		// recorded element forces an array.
		if (pageMarks.isEmpty() && docKids.size() == 1) {
			tree.put(kidsKey, docKids.get(0));
		} else {
			final PdfArray kids = new PdfArray();
			for (final PdfObject kid : docKids) {
				kids.add(kid);
			}
			tree.put(kidsKey, kids);
		}

		final PdfArray nums = new PdfArray();
		int nextKey;
		// With content, page i always gets StructParents i, so keys 0 to pageCount - 1 belong to
		// pages even when a page has nothing marked.
		if (hasContent) {
			final int pageCount = document.getPageCount();
			int lastMarked = -1;
			final MarkedPage[] pageMarks = new MarkedPage[pageCount];
			for (int i = 0; i < pageCount; i++) {
				final PdfDictionary page = document.getPage(i);
				if (page == null) {
					continue;
				}
				page.put(structParentsKey, new PdfNumber(i));
				page.put(tabsKey, new PdfName(structTypeKey));
				pageMarks[i] = markedPages.get(page);
				if (pageMarks[i] != null && !pageMarks[i].markedItems.isEmpty()) {
					lastMarked = i;
				}
			}
			// Pairs run up to the last page with items, and pages in between get an empty array.
			// Example: 5 pages with the last items on page 2 give keys 0, 1 and 2, and object keys
			// start at 5.
			for (int i = 0; i <= lastMarked; i++) {
				nums.add(new PdfNumber(i));
				nums.add(toArray(pageMarks[i]));
			}
			nextKey = pageCount;
		} else {
			// Without content, the keys are the structParent numbers recorded per page, and only
			// those pages get StructParents.
			for (final Map.Entry<PdfDictionary, MarkedPage> entry : markedPages.entrySet()) {
				final MarkedPage marked = entry.getValue();
				nums.add(new PdfNumber(marked.structParent));
				nums.add(toArray(marked));
				entry.getKey().put(structParentsKey, new PdfNumber(marked.structParent));
			}
			nextKey = markedPages.size();
		}
		// Each OBJR owner gets its own StructParent key. Its value is the parent element's
		// reference itself, not an array.
		for (int i = 0; i < objrRefs.size(); i++) {
			objrRefs.get(i).object.put(structParentKey, new PdfNumber(nextKey));
			nums.add(new PdfNumber(nextKey));
			nums.add(objrParents.get(i));
			nextKey++;
		}
		final PdfDictionary numsDict = new PdfDictionary();
		numsDict.put(numsKey, nums);
		tree.put(parentTreeKey, new PdfReference(table, table.addNew(numsDict)));
		tree.put(nextKeyKey, new PdfNumber(nextKey));

		if (!idEntries.isEmpty()) {
			// Name-tree keys must ascend. Bytes compare unsigned, so "ID10" sorts before "ID2".
			// Limits take the first and last entries after this sort.
			idEntries.sort((a, b) -> Arrays.compareUnsigned(a.idBytes, b.idBytes));
			final PdfArray names = new PdfArray();
			for (final StructNode node : idEntries) {
				names.add(new PdfHexString(node.idBytes, false));
				names.add(node.reference.copy());
			}
			final PdfArray limits = new PdfArray();
			limits.add(new PdfHexString(idEntries.get(0).idBytes, false));
			limits.add(new PdfHexString(idEntries.get(idEntries.size() - 1).idBytes, false));
			final PdfDictionary idLeaf = new PdfDictionary();
			idLeaf.put(limitsKey, limits);
			idLeaf.put(namesKey, names);
			final PdfArray idKids = new PdfArray();
			idKids.add(new PdfReference(table, table.addNew(idLeaf)));
			final PdfDictionary idTree = new PdfDictionary();
			idTree.put(kidsArrayKey, idKids);
			tree.put(idTreeKey, new PdfReference(table, table.addNew(idTree)));
		}

		// This branch replaces any MarkInfo on the catalog with one holding only Marked true.
		root.put(treeRootValue, treeRef.copy());
		final PdfDictionary markInfo = new PdfDictionary();
		markInfo.put(markedKey, new PdfBoolean(true));
		root.put(markInfoKey, markInfo);

		// Clearing means a later save writes only what was recorded after this one. idCounter is
		// kept, so IDs stay unique across saves.
		clearPending();
	}

	private void clearPending() {
		pageMarks.clear();
		markedPages.clear();
		markStack.clear();
		elements.clear();
		needsMarks = false;
	}

	/** Appends to a tree inherited from a loaded document. */
	private void appendToTree(CoreDocument document, ObjectTable table, PdfDictionary root, boolean hasContent) {
		root.makeIndirect(treeRootValue, table);
		final PdfDictionary tree = root.getDictionary(treeRootValue);
		final PdfObject treeRef = root.getValue(treeRootValue);

		final List<PdfObject> docKids = new ArrayList<>();
		for (final PageMark mark : pageMarks) {
			mark.page.put(parentKey, treeRef.copy());
			docKids.add(mark.pageRef.copy());
		}

		final List<StructNode> idEntries = new ArrayList<>();
		final List<ObjectRef> objrRefs = new ArrayList<>();
		final List<PdfObject> objrParents = new ArrayList<>();
		skipExistingIds(tree.getDictionary(idTreeKey));
		if (hasContent) {
			for (final StructNode node : elements) {
				if (node.hasContent) {
					docKids.add(buildElement(node, treeRef, table, idEntries, objrRefs, objrParents));
				}
			}
		}
		// A missing K, or K holding a single kid, becomes an array with the existing kid first, so
		// new elements can be appended.
		PdfObject kidsValue = tree.getDirectValue(kidsKey);
		PdfArray parentKids = kidsValue == null ? null : kidsValue.asArray();
		if (parentKids == null) {
			parentKids = new PdfArray();
			final PdfObject existing = tree.remove(kidsKey);
			if (existing != null) {
				parentKids.add(existing);
			}
			tree.put(kidsKey, parentKids);
		}
		for (final PdfObject kid : docKids) {
			parentKids.add(kid);
		}

		PdfDictionary numsDict = tree.getDictionary(parentTreeKey);
		if (numsDict == null) {
			numsDict = new PdfDictionary();
			tree.put(parentTreeKey, new PdfReference(table, table.addNew(numsDict)));
		}
		// The next key lies above the stored ParentTreeNextKey, every key in the loaded tree and
		// every page's StructParents. Example: NextKey 4, largest tree key 6 and a page with
		// StructParents 9 give 10.
		int nextKey = Math.max(tree.getIntOr(nextKeyKey, 0), findMaxKey(numsDict, 0) + 1);
		for (int i = 0; i < document.getPageCount(); i++) {
			final PdfDictionary page = document.getPage(i);
			PdfObject structParents = page == null ? null : page.getDirectValue(structParentsKey);
			if (structParents != null && structParents.isNumber()) {
				nextKey = Math.max(nextKey, structParents.getInt() + 1);
			}
		}

		final List<Integer> numberedKeys = new ArrayList<>();
		final List<PdfObject> numberedValues = new ArrayList<>();
		for (final Map.Entry<PdfDictionary, MarkedPage> entry : markedPages.entrySet()) {
			final MarkedPage marked = entry.getValue();
			// Pages whose items were all written in an earlier save add nothing.
			if (marked.markedItems.size() <= marked.flushedCount) {
				continue;
			}
			// When an existing array is present, new items go into it in place and use no new key.
			if (marked.extras != null) {
				for (int i = marked.flushedCount; i < marked.markedItems.size(); i++) {
					marked.extras.add(toObject(marked.markedItems.get(i)));
				}
				continue;
			}
			final PdfDictionary page = entry.getKey();
			PdfObject structParents = page.getDirectValue(structParentsKey);
			int number;
			// A page keeps a numeric StructParents it already has; only pages without one take the
			// next free key.
			if (structParents != null && structParents.isNumber()) {
				number = structParents.getInt();
			} else {
				number = nextKey++;
				page.put(structParentsKey, new PdfNumber(number));
			}
			if (hasContent && page.getValue(tabsKey) == null) {
				page.put(tabsKey, new PdfName(structTypeKey));
			}
			numberedKeys.add(Integer.valueOf(number));
			numberedValues.add(toArray(marked));
		}
		for (int i = 0; i < objrRefs.size(); i++) {
			objrRefs.get(i).object.put(structParentKey, new PdfNumber(nextKey));
			numberedKeys.add(Integer.valueOf(nextKey));
			numberedValues.add(objrParents.get(i));
			nextKey++;
		}
		addNumbers(numsDict, numberedKeys, numberedValues);
		tree.put(nextKeyKey, new PdfNumber(nextKey));

		if (!idEntries.isEmpty()) {
			addIdTree(tree, table, idEntries);
		}

		// Unlike a fresh tree, an existing MarkInfo is kept and only Marked is set.
		PdfDictionary markInfo = root.getDictionary(markInfoKey);
		if (markInfo == null) {
			markInfo = new PdfDictionary();
			root.put(markInfoKey, markInfo);
		}
		markInfo.put(markedKey, new PdfBoolean(true));
	}

	/** The greatest key stored anywhere in a (loaded) parent tree. */
	private static int findMaxKey(PdfDictionary node, int depth) {
		// -1 means no key, so callers adding 1 start at 0. Stopping past depth 32 bounds recursion
		// on deep or cyclic Kids.
		int max = -1;
		if (node == null || depth > 32) {
			return max;
		}
		final PdfArray nums = node.getArray(numsKey);
		if (nums != null) {
			// Nums holds key/value pairs, so only even indices are keys.
			for (int i = 0; i < nums.size(); i += 2) {
				PdfObject key = nums.get(i);
				if (key != null && key.isNumber()) {
					max = Math.max(max, key.getInt());
				}
			}
		}
		final PdfArray kids = node.getArray(kidsArrayKey);
		if (kids != null) {
			for (int i = 0; i < kids.size(); i++) {
				max = Math.max(max, findMaxKey(kids.getDictionaryAt(i), depth + 1));
			}
		}
		return max;
	}

	/**
	 * Inserts number/value pairs into an existing number tree.  A tree with
	 * {@code Kids} and no {@code Nums} gets a new leaf appended; otherwise the
	 * pairs are inserted into {@code Nums} in key order.
	 */
	private static void addNumbers(PdfDictionary tree, List<Integer> numbers, List<PdfObject> values) {
		if (numbers.isEmpty()) {
			return;
		}
		final PdfArray kids = tree.getArray(kidsArrayKey);
		// A root with Kids but no Nums gets one new leaf at the end of Kids. The pairs keep the
		// given order, and Limits span the smallest and largest key.
		if (kids != null && tree.getArray(numsKey) == null) {
			final PdfArray nums = new PdfArray();
			int min = Integer.MAX_VALUE;
			int max = Integer.MIN_VALUE;
			for (int i = 0; i < numbers.size(); i++) {
				nums.add(new PdfNumber(numbers.get(i).intValue()));
				nums.add(values.get(i));
				min = Math.min(min, numbers.get(i).intValue());
				max = Math.max(max, numbers.get(i).intValue());
			}
			final PdfDictionary leaf = new PdfDictionary();
			final PdfArray limits = new PdfArray();
			limits.add(new PdfNumber(min));
			limits.add(new PdfNumber(max));
			leaf.put(limitsKey, limits);
			leaf.put(numsKey, nums);
			kids.add(leaf);
			return;
		}
		PdfArray nums = tree.getArray(numsKey);
		if (nums == null) {
			nums = new PdfArray();
			tree.put(numsKey, nums);
		}
		for (int i = 0; i < numbers.size(); i++) {
			// Each pair goes before the first greater key, so it lands after any equal key; with
			// no greater key it goes at the end.
			int pos = nums.size();
			for (int j = 0; j + 1 < nums.size(); j += 2) {
				PdfObject key = nums.get(j);
				if (key != null && key.isNumber() && key.getInt() > numbers.get(i).intValue()) {
					pos = j;
					break;
				}
			}
			// Both inserts use pos, so inserting the value first leaves the key in front of it.
			nums.insert(pos, values.get(i));
			nums.insert(pos, new PdfNumber(numbers.get(i).intValue()));
		}
	}

	/** Appends unique-ID entries to an existing ID tree's root names array. */
	private static void addIdTree(PdfDictionary tree, ObjectTable table, List<StructNode> idEntries) {
		idEntries.sort((a, b) -> Arrays.compareUnsigned(a.idBytes, b.idBytes));
		PdfDictionary idTree = tree.getDictionary(idTreeKey);
		if (idTree == null) {
			idTree = new PdfDictionary();
			idTree.put(kidsArrayKey, new PdfArray());
			tree.put(idTreeKey, new PdfReference(table, table.addNew(idTree)));
		}
		PdfArray names = idTree.getArray(namesKey);
		if (names == null) {
			final PdfArray nameArray = new PdfArray();
			for (final StructNode node : idEntries) {
				nameArray.add(new PdfHexString(node.idBytes, false));
				nameArray.add(node.reference.copy());
			}
			final PdfArray limits = new PdfArray();
			limits.add(new PdfHexString(idEntries.get(0).idBytes, false));
			limits.add(new PdfHexString(idEntries.get(idEntries.size() - 1).idBytes, false));
			final PdfDictionary idLeaf = new PdfDictionary();
			idLeaf.put(limitsKey, limits);
			idLeaf.put(namesKey, nameArray);
			PdfArray idKids = idTree.getArray(kidsArrayKey);
			if (idKids == null) {
				idKids = new PdfArray();
				idTree.put(kidsArrayKey, idKids);
			}
			idKids.add(new PdfReference(table, table.addNew(idLeaf)));
			return;
		}
		// Each ID goes before the first greater name and after any equal one. Entries that are not
		// byte strings are passed over.
		for (final StructNode node : idEntries) {
			int pos = names.size();
			for (int j = 0; j + 1 < names.size(); j += 2) {
				PdfObject name = names.get(j);
				if (name != null && name.isHexString()) {
					if (Arrays.compareUnsigned(name.getBytes().toBytes(), node.idBytes) <= 0) {
						continue;
					}
					pos = j;
					break;
				}
			}
			names.insert(pos, node.reference.copy());
			names.insert(pos, new PdfHexString(node.idBytes, false));
		}
	}

	/**
	 * A node must already have been built, so its reference is set. null becomes 0; anything else
	 * must be a PdfObject.
	 */
	private static PdfObject toObject(Object mark) {
		if (mark instanceof StructNode) {
			return ((StructNode)mark).reference.copy();
		}
		return mark == null ? new PdfNumber(0) : (PdfObject)mark;
	}

	private static PdfArray toArray(MarkedPage marked) {
		final PdfArray array = new PdfArray();
		if (marked == null) {
			return array;
		}
		for (final Object mark : marked.markedItems) {
			array.add(toObject(mark));
		}
		return array;
	}

	/** Materialises a recorded element, registering it as an indirect object. */
	private PdfObject buildElement(StructNode node, PdfObject parentRef, ObjectTable table, List<StructNode> idEntries, List<ObjectRef> objrRefs, List<PdfObject> objrParents) {
		final PdfDictionary dict = new PdfDictionary();
		// The reference exists before the children are built, since they store it as their P.
		node.reference = new PdfReference(table, table.addNew(dict));
		dict.put(typeKey, new PdfName(structElemValue));
		dict.put(structTypeKey, new PdfName(PdfKey.of(node.type)));
		if (node.alternateText != null && !node.alternateText.isEmpty()) {
			dict.put(altKey, encodeString(node.alternateText));
		}
		if (node.language != null && !node.language.isEmpty()) {
			dict.put(langKey, encodeString(node.language));
		}
		if (node.actualText != null && !node.actualText.isEmpty()) {
			dict.put(actualTextKey, encodeString(node.actualText));
		}
		dict.put(parentKey, parentRef.copy());

		final List<PdfObject> kids = new ArrayList<>();
		for (final StructNode child : node.children) {
			if (child.hasContent) {
				kids.add(buildElement(child, node.reference, table, idEntries, objrRefs, objrParents));
			}
		}
		if (!node.markedContent.isEmpty()) {
			// The page holding most of the marked content becomes the element's Pg;
			// content on other pages is referenced through MCR dictionaries.
			final Map<PdfDictionary, Integer> pages = new LinkedHashMap<>();
			for (final MarkedRef m : node.markedContent) {
				pages.merge(m.content, 1, Integer::sum);
			}
			// Ties go to the page seen first, because the count must be strictly greater and the
			// map keeps insertion order. Example: two MCIDs on page A and then two on page B give
			// A.
			PdfDictionary dominant = null;
			int best = 0;
			for (final Map.Entry<PdfDictionary, Integer> e : pages.entrySet()) {
				if (e.getValue().intValue() > best) {
					best = e.getValue().intValue();
					dominant = e.getKey();
				}
			}
			for (final MarkedRef m : node.markedContent) {
				if (m.content == dominant) {
					kids.add(new PdfNumber(m.mcid));
				} else {
					final PdfDictionary mcRef = new PdfDictionary();
					mcRef.put(typeKey, new PdfName(mcrValue));
					mcRef.put(pageKey, new PdfReference(table, m.content.getObjectNumber()));
					mcRef.put(mcidKey, new PdfNumber(m.mcid));
					kids.add(mcRef);
				}
			}
			dict.put(pageKey, new PdfReference(table, dominant.getObjectNumber()));
		}
		for (final ObjectRef o : node.objectRefs) {
			final PdfDictionary objrRef = new PdfDictionary();
			objrRef.put(typeKey, new PdfName(objrValue));
			objrRef.put(objKey, new PdfReference(table, o.object.getObjectNumber()));
			objrRef.put(pageKey, new PdfReference(table, o.page.getObjectNumber()));
			kids.add(objrRef);
			objrRefs.add(o);
			objrParents.add(node.reference.copy());
		}
		// One kid is written bare; with none, K is an empty array.
		if (kids.size() == 1) {
			dict.put(kidsKey, kids.get(0));
		} else {
			final PdfArray kidsArray = new PdfArray();
			for (final PdfObject kid : kids) {
				kidsArray.add(kid);
			}
			dict.put(kidsKey, kidsArray);
		}

		if (!node.attributes.isEmpty()) {
			final PdfArray attrs = new PdfArray();
			for (final Attribute a : node.attributes) {
				final PdfDictionary ad = new PdfDictionary();
				ad.put(ownerKey, new PdfName(PdfKey.of(a.owner)));
				// Without a value, the entry lists the IDs of the referenced elements and assigns
				// IDs as needed. Only elements with hasId enter the ID tree.
				if (a.value != null) {
					ad.put(PdfKey.of(a.name), a.value.copy());
				} else {
					final PdfArray ids = new PdfArray();
					for (final StructNode refNode : a.elements) {
						ids.add(new PdfHexString(ensureId(refNode), false));
					}
					ad.put(PdfKey.of(a.name), ids);
				}
				attrs.add(ad);
			}
			dict.put(attributesKey, attrs);
		}
		if (node.hasId) {
			dict.put(idKey, new PdfHexString(ensureId(node), false));
			idEntries.add(node);
		}
		return node.reference.copy();
	}

	private byte[] ensureId(StructNode node) {
		if (node.idBytes == null) {
			// IDs are "ID" plus a counter, in ASCII, starting at 1 or above any such ID already in a
			// loaded tree. An ID that is already set, including one given as an attribute target, is kept.
			node.idBytes = ("ID" + (++idCounter)).getBytes(StandardCharsets.US_ASCII);
		}
		return node.idBytes;
	}

	/** Raises idCounter past every "ID" plus number name already present in a loaded ID tree. */
	private void skipExistingIds(PdfDictionary idTree) {
		if (idTree == null) {
			return;
		}
		for (final NameTree.Entry entry : new NameTree(idTree).entries()) {
			final String text = entry.key().toString();
			if (text.startsWith("ID")) {
				try {
					idCounter = Math.max(idCounter, Integer.parseInt(text.substring(2)));
				} catch (NumberFormatException e) {
					// Not a counter-style ID.
				}
			}
		}
	}
}
