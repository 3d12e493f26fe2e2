package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Structure-type check for the {@code /StructTreeRoot} (clause 6.8.3.4 for generation 1, otherwise
 * clause 6.7.3.4 — “Structure types”). Every structure-element type used in the structure tree must
 * be a standard structure type after any {@code RoleMap} remapping; a type that is neither a
 * standard type nor mapped (transitively) to one violates the rule.
 *
 * <p>The structure tree is walked reachable-from-{@code /K} (so unreferenced objects are ignored),
 * collecting every {@code /S} name; the {@code RoleMap} is then followed on each type to see whether
 * it lands on a standard type.
 */
public final class StructureTypeChecker {

	/** Standard structure types. */
	private static final Set<String> STANDARD_TYPES = Set.of("Document", "Part", "Art", "Sect", "Div", "BlockQuote",
			"Caption", "TOC", "TOCI", "Index", "NonStruct", "Private", "P", "H", "H1", "H2", "H3", "H4", "H5", "H6",
			"L", "LI", "Lbl", "LBody", "Table", "TR", "TH", "TD", "THead", "TBody", "TFoot", "Span", "Quote", "Note",
			"Reference", "BibEntry", "Code", "Link", "Annot", "Ruby", "RB", "RT", "RP", "Warichu", "WT", "WP", "Figure",
			"Formula", "Form");

	/**
	 * Non-standard types with a known standard equivalent ({@code type → stdtype}); findings for these
	 * are reported as fixable.
	 */
	private static final Map<String, String> roleAliases;

	static {
		// Only the keys are consulted below, through containsKey. The values are not read in this
		// class.
		Map<String, String> m = new LinkedHashMap<>();
		m.put("DocumentFragment", "Div");
		m.put("Aside", "Div");
		m.put("Title", "P");
		m.put("FENote", "Note");
		m.put("Sub", "Span");
		m.put("Em", "Span");
		m.put("Strong", "Span");
		roleAliases = Collections.unmodifiableMap(m);
	}

	/**
	 * Reports every structure type used in the structure tree that is neither a standard type nor
	 * role-mapped to one.
	 *
	 * @return findings as {clause, message} pairs; empty when there is no structure tree
	 */
	public static List<String[]> checkStructureTypes(CoreDocument document, int generation) {
		List<String[]> findings = new ArrayList<>();
		PdfDictionary catalog = document.getRootDictionary();
		// A missing catalog is treated the same as a missing structure tree.
		PdfDictionary structTreeRoot = catalog == null ? null : catalog.getDictionary(PdfKey.of("StructTreeRoot"));
		if (structTreeRoot == null) {
			return findings; // rule is conditional on a structure tree
		}
		PdfDictionary roleMap = structTreeRoot.getDictionary(PdfKey.of("RoleMap"));
		// Each offending type is reported once, in order of first appearance in the walk.
		for (String type : collectUnmappedTypes(structTreeRoot, roleMap)) {
			findings.add(new String[] { clauseFor(generation),
					"the structure type " + type
							+ " is neither standard nor role-mapped to a standard type"
							+ (roleAliases.containsKey(type) ? " (fixable by convertToPdfA)" : "") });

		}
		return findings;
	}

	private static String clauseFor(int g) {
		return g == 1 ? "6.8.3.4 Structure types" : "6.7.3.4 Structure types";
	}

	/** Returns the used structure types, in order of first use, that do not resolve to a standard type. */
	private static List<String> collectUnmappedTypes(PdfDictionary structTreeRoot, PdfDictionary roleMap) {
		Set<String> used = new LinkedHashSet<>();
		// The walk starts at the root's /K, so an /S on the root dictionary itself is not
		// collected.
		collectStructTypes(structTreeRoot.getDirectValue(PdfKey.of("K")), used, new IdentityHashMap<>());

		List<String> bad = new ArrayList<>();
		for (String type : used) {
			if (!resolvesToStandard(type, roleMap)) {
				bad.add(type);
			}
		}
		return bad;
	}

	/**
	 * True when {@code type} is a standard type or reaches one through the {@code RoleMap} (cycle-safe).
	 */
	private static boolean resolvesToStandard(String type, PdfDictionary roleMap) {
		Set<String> visited = new LinkedHashSet<>();
		String current = type;
		// visited.add returns false on a repeat, so a cycle such as A to B to A ends with false
		// instead of looping. The standard check comes first, so a standard type passes even if
		// the RoleMap remaps it.
		while (current != null && visited.add(current)) {
			if (STANDARD_TYPES.contains(current)) {
				return true;
			}
			if (roleMap == null) {
				return false;
			}
			PdfKey mapped = roleMap.getNameObject(nameToBytes(current));
			// A missing or empty mapping ends the chain.
			current = (mapped == null || mapped.isEmpty()) ? null : bytesToName(mapped);
		}
		return false;
	}

	/**
	 * Walks {@code obj}, gathering every structure-element {@code /S} name. Streams and
	 * {@code MCR}/{@code OBJR} references are skipped.
	 */
	private static void collectStructTypes(PdfObject obj, Set<String> out, IdentityHashMap<Object, Boolean> seen) {
		// seen is keyed by identity, so an object reached through several paths, or through a
		// cycle, is walked once.
		if (obj == null || obj instanceof PdfStream || seen.put(obj, Boolean.TRUE) != null) {
			return;
		}
		if (obj instanceof PdfArray array) {
			for (int i = 0; i < array.size(); i++) {
				collectStructTypes(array.get(i), out, seen);
			}
		} else if (obj instanceof PdfDictionary dict) {
			PdfKey typeName = dict.getNameObject(PdfKey.of("Type"));
			// MCR and OBJR dictionaries return before /S or /K is read, so nothing beneath them is
			// collected.
			if (typeName != null && (typeName.equals(PdfKey.of("MCR")) || typeName.equals(PdfKey.of("OBJR")))) {
				return; // leaf reference, not a structure element
			}
			PdfKey s = dict.getNameObject(PdfKey.of("S"));
			// An empty /S name is ignored.
			if (s != null && !s.isEmpty()) {
				out.add(bytesToName(s));
			}
			collectStructTypes(dict.getDirectValue(PdfKey.of("K")), out, seen);
		}
	}

	/** PDF name bytes to a Java string (ISO-8859-1). */
	private static String bytesToName(PdfKey nameBytes) {
		// ISO-8859-1 maps each byte to exactly one char and back. The conversion through
		// nameToBytes therefore preserves the original name bytes.
		return new String(nameBytes.toBytes(), StandardCharsets.ISO_8859_1);
	}

	private static PdfKey nameToBytes(String s) {
		return PdfKey.of(s.getBytes(StandardCharsets.ISO_8859_1));
	}

}
