package com.daldevo.it.pdf;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Optional content group handler.
 * <p>
 * Visibility of a group is resolved in this order:
 * <ol>
 *   <li>Runtime overrides</li>
 *   <li>The /Usage entry for the current view mode</li>
 *   <li>BaseState of the applicable configuration ("ON" or "OFF")</li>
 *   <li>Explicit /ON and /OFF array membership</li>
 *   <li>/AS event-based state</li>
 * </ol>
 * <p>
 * Supports view modes "View", "Print", "Export" and "Design". OCGs whose
 * /Intent does not include /View or /All are treated as visible.
 */
public final class OptionalContent {

    private static final PdfKey ocPropertiesKey = PdfKey.of("OCProperties");
    private static final PdfKey ocgsKey = PdfKey.of("OCGs");
    private static final PdfKey dKey = PdfKey.of("D");
    private static final PdfKey configsKey = PdfKey.of("Configs");
    private static final PdfKey intentKey = PdfKey.of("Intent");
    private static final PdfKey allKey = PdfKey.of("All");
    private static final PdfKey viewKey = PdfKey.of("View");
    private static final PdfKey baseStateKey = PdfKey.of("BaseState");
    private static final PdfKey onKey = PdfKey.of("ON");
    private static final PdfKey offKey = PdfKey.of("OFF");
    private static final PdfKey asKey = PdfKey.of("AS");
    private static final PdfKey eventKey = PdfKey.of("Event");
    private static final PdfKey usageKey = PdfKey.of("Usage");
    private static final PdfKey viewStateKey = PdfKey.of("ViewState");
    private static final PdfKey typeKey = PdfKey.of("Type");
    private static final PdfKey ocgKey = PdfKey.of("OCG");
    private static final PdfKey veKey = PdfKey.of("VE");
    private static final PdfKey pKey = PdfKey.of("P");
    private static final PdfKey notKey = PdfKey.of("Not");
    private static final PdfKey orKey = PdfKey.of("Or");
    private static final PdfKey andKey = PdfKey.of("And");
    private static final PdfKey anyOnKey = PdfKey.of("AnyOn");
    private static final PdfKey allOnKey = PdfKey.of("AllOn");
    private static final PdfKey allOffKey = PdfKey.of("AllOff");
    private static final PdfKey anyOffKey = PdfKey.of("AnyOff");
    private static final PdfKey ocKey = PdfKey.of("OC");

    /**
     * View mode for optional content evaluation.
     */
    public enum ViewMode {
        VIEW, DESIGN, PRINT, EXPORT
    }

    /** The OCProperties dictionary retrieved from the PDF document catalog, may be null. */
    private final PdfDictionary properties;
    /** Currently active view mode applied to /AS and /Usage entries. */
    private final ViewMode viewMode;
    /** Maps each OCG dictionary to its resolved visibility to avoid repeated tree walks. */
    private final Map<PdfDictionary, Boolean> visibilityCache = new IdentityHashMap<>();
    /** Sparse overrides consulted as the highest priority before all standard rules. */
    private Map<PdfDictionary, Boolean> overrides;

    /**
     * Creates a new optional content handler for the given document in
     * {@link ViewMode#VIEW} mode.
     *
     * @param document the document
     */
    public OptionalContent(CoreDocument document) {
        this(document, ViewMode.VIEW);
    }

    /**
     * Creates a new optional content handler for the given document and view mode.
     *
     * @param document the document
     * @param viewMode the view mode to apply when filtering OCGs with /Usage
     */
    public OptionalContent(CoreDocument document, ViewMode viewMode) {
        // A missing document or catalog leaves properties null, and every group is then visible
        // unless overridden.
        this((document != null && document.getRootDictionary() != null)
                ? document.getRootDictionary().getDictionary(ocPropertiesKey)
                : null, viewMode);
    }

    /**
     * Installs sparse runtime overrides consulted before any other rule.
     * Keys are OCG dictionaries; values are the desired visibility.
     *
     * @param overrides per-OCG visibility overrides, or null/empty to clear
     */
    public void setOverrides(Map<PdfDictionary, Boolean> overrides) {
        // Copied into an identity map, so keys match the same dictionary object and not equal
        // contents. Later changes to the caller's map have no effect.
        this.overrides = (overrides == null || overrides.isEmpty())
                ? null : new IdentityHashMap<>(overrides);
    }

    /**
     * Creates a handler for an already extracted OCProperties dictionary.
     */
    OptionalContent(PdfDictionary properties, ViewMode viewMode) {
        this.properties = properties;
        this.viewMode = viewMode;
    }

    /**
     * Checks whether the given optional content group is visible.
     * <p>
     * For OCG dictionaries (/Type /OCG, also assumed when /Type is absent),
     * the group's own visibility is used. For any other dictionary, the
     * membership expression (/VE, /P, /OCGs) is evaluated.
     *
     * @param ref the optional content group reference
     *
     * @return true if visible, false if hidden
     */
    public boolean isVisible(PdfDictionary ref) {
        if (ref == null) {
            return true;
        }
        // A missing /Type is treated as /OCG. Any other type, such as /OCMD, goes through
        // membership evaluation.
        if (ref.getNameOr(typeKey, ocgKey).equals(ocgKey)) {
            return isCachedVisible(ref);
        }
        return evaluateMembership(ref);
    }

    /**
     * Checks whether the given page content object's marked content scope is
     * visible with respect to the current optional content state.
     * <p>
     * Inspects the object's marked content tags for {@code /OC} entries with
     * a resolved dictionary; all other tags are ignored.
     *
     * @param obj the page content object
     *
     * @return true if visible or unguarded by OC, false if hidden
     */
    public boolean isVisibleFor(PageObject obj) {
        MarkedContentList mc = obj.markedContent;

        for (int i = 0, m = mc.size(); i < m; ++i) {
            MarkedContentTag tag = mc.getEntry(i);
            // Every OC tag in the object's marked content list must be visible, so one hidden
            // enclosing scope hides the object.
            if (tag.getTag().equals(ocKey) && tag.getDictionary() != null) {
                if (!isVisible(tag.getDictionary())) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Checks the /Intent entry of the given dictionary.
     * <p>
     * Returns true if the /Intent name or array contains /All or the given
     * mode. Without an /Intent, returns whether {@code mode} equals
     * {@code intent}.
     *
     * @param ocg    the dictionary
     * @param mode   the intent to look for
     * @param intent the intent assumed when /Intent is absent
     *
     * @return true if the intent matches
     */
    private static boolean matchesIntent(PdfDictionary ocg, PdfKey mode, PdfKey intent) {
        PdfObject intentObj = ocg.getDirectValue(intentKey);
        if (intentObj == null) {
            // No /Intent key, compare the requested state to the key
            return mode.equals(intent);
        }

        // For an array, each name in it is compared.
        if (intentObj.isArray()) {
            PdfArray arr = intentObj.asArray();
            for (int i = 0, m2 = arr.size(); i < m2; ++i) {
                PdfKey entry = arr.getName(i);
                if (entry.equals(allKey) || entry.equals(mode)) {
                    return true;
                }
            }
            return false;
        } else {
            PdfKey entry = intentObj.getBytes();
            return (entry.equals(allKey) || entry.equals(mode));
        }
    }

    /**
     * Finds the configuration dictionary that applies to the given OCG.
     * <p>
     * Returns the first /Configs entry whose /Intent contains /View or /All,
     * otherwise /D. Returns null when there are no /OCProperties or the OCG
     * is not registered in /OCGs.
     */
    private PdfDictionary findConfig(PdfDictionary ocg) {
        if (properties == null) {
            return null;
        }

        PdfArray ocgs = properties.getArray(ocgsKey);
        // A group not listed in /OCGs gets no configuration, and isStateVisible treats that as
        // visible.
        if (ocgs == null || !ocgs.contains(ocg)) {
            return null;
        }

        PdfDictionary d = properties.getDictionary(dKey);
        PdfArray configs = properties.getArray(configsKey);
        if (configs == null) {
            return d;
        }

        for (int i = 0, m = configs.size(); i < m; ++i) {
            PdfDictionary config = configs.getDictionary(i);
            if (config == null) {
                continue;
            }
            if (!matchesIntent(config, viewKey, PdfKey.EMPTY)) {
                continue;
            }
            return config;
        }

        return d;
    }

    private static String viewModeName(ViewMode vm) {
        switch (vm) {
            case PRINT:
                return "Print";
            case EXPORT:
                return "Export";
            case DESIGN:
                return "Design";
            default:
                return "View";
        }
    }

    /**
     * Order of application: BaseState, then /ON, then /OFF, then /AS. A group listed in both /ON
     * and /OFF ends up hidden because /OFF is applied last.
     */
    private boolean isStateVisible(String state, PdfDictionary ocg) {
        PdfDictionary config = findConfig(ocg);
        if (config == null) {
            return true;
        }
        // BaseState defaults to ON.
        boolean isVisible = !config.getNameOr(baseStateKey, onKey).equals(offKey);

        // Explicit /ON and /OFF arrays of the config dictionary override the
        // BaseState default.
        PdfArray on = config.getArray(onKey);
        if (on != null && on.contains(ocg)) {
            isVisible = true;
        }
        PdfArray off = config.getArray(offKey);
        if (off != null && off.contains(ocg)) {
            isVisible = false;
        }

        PdfArray toggles = config.getArray(asKey);
        if (toggles == null) {
            return isVisible;
        }

        // For example, state "Print" gives the event /Print and the state key /PrintState.
        PdfKey event = PdfKey.of(state);
        PdfKey eventState = PdfKey.of(state + "State");
        for (int i = 0, m = toggles.size(); i < m; ++i) {
            PdfDictionary usage = toggles.getDictionary(i);
            if (usage == null) {
                continue;
            }
            // An /AS entry without /Event counts as a /View event. When several entries match, the
            // last one wins.
            if (usage.getNameOr(eventKey, viewKey).equals(event)) {
                PdfArray ocgs = usage.getArray(ocgsKey);
                if (ocgs != null && ocgs.contains(ocg)) {
                    PdfDictionary state2 = usage.getDictionary(event);
                    if (state2 != null) {
                        // Any state name other than /OFF counts as visible.
                        isVisible = !state2.getName(eventState).equals(offKey);
                    }
                }
            }
        }
        return isVisible;
    }

    /**
     * Computes the visibility of the given OCG dict without consulting or
     * populating the visibility cache.
     */
    private boolean computeVisibility(PdfDictionary ocg) {
        // A group whose /Intent lacks both /View and /All is always shown. A missing /Intent
        // counts as /View.
        if (!matchesIntent(ocg, viewKey, viewKey)) {
            return true;
        }

        String state = viewModeName(viewMode);
        PdfDictionary usages = ocg.getDictionary(usageKey);
        if (usages != null) {
            // When an OCG has a /Usage dictionary, the state entry for the
            // current view mode (e.g. /PrintState) determines the state.
            // This is checked before consulting the /AS configuration.
            PdfDictionary usage = usages.getDictionary(PdfKey.of(state));
            if (usage != null) {
                PdfKey viewUsageState = PdfKey.of(state + "State");
                if (usage.hasKey(viewUsageState)) {
                    // Any state other than /OFF counts as visible.
                    return !usage.getName(viewUsageState).equals(offKey);
                }
            }

            // In Print mode, for example, the order is /Print /PrintState, then /View /ViewState,
            // then the configuration.
            if (!state.equals("View")) {
                // Other view modes fall back to the /View usage.
                PdfDictionary viewUsage = usages.getDictionary(viewKey);
                if (viewUsage != null && viewUsage.hasKey(viewStateKey)) {
                    return !viewUsage.getName(viewStateKey).equals(offKey);
                }
            }
            return isStateVisible(state, ocg);
        }

        // Fall through to the /AS configuration for OCGs without /Usage.
        return isStateVisible(state, ocg);
    }

    /**
     * Resolves an OCG's visibility via the overrides, then the
     * IdentityHashMap cache, then {@link #computeVisibility} on miss. Used by
     * every leaf read of another OCG dict so overrides also apply within
     * nested membership expressions.
     */
    private boolean isCachedVisible(PdfDictionary ocg) {
        if (ocg == null) {
            // A null group counts as hidden here, unlike in isVisible(null), which returns true.
            return false;
        }
        if (overrides != null) {
            Boolean override = overrides.get(ocg);
            if (override != null) {
                return override;
            }
        }
        Boolean cached = visibilityCache.get(ocg);
        if (cached != null) {
            return cached;
        }

        // Evaluate visibility of the individual group.
        boolean result = computeVisibility(ocg);
        // Only computeVisibility results are cached. They never depend on overrides, which are
        // checked first, so a later setOverrides takes effect without clearing the cache.
        visibilityCache.put(ocg, result);
        return result;
    }

    /**
     * Evaluates a /VE expression array whose first entry is one of the
     * boolean operators Not/Or/And.
     */
    private boolean evaluatePolicy(PdfArray policy, int depth) {
        // Limit recursion depth to prevent stack overflow
        if (depth > 32 || policy == null) {
            // Nesting more than 32 levels below the top evaluates to false, and a Not wrapping
            // such a level then yields true.
            return false;
        }

        PdfKey operator = policy.getName(0);

        if (operator.equals(notKey)) {
            PdfObject child = policy.getObject(1);
            if (child == null) {
                return false;
            }
            // The Not operand may be a group dictionary or a nested expression array. Anything
            // else gives false.
            if (child.isDictionary()) {
                return !isCachedVisible(child.asDictionary());
            } else if (child.isArray()) {
                return !evaluatePolicy(child.asArray(), depth + 1);
            }
            return false;
        } else if (operator.equals(orKey) || operator.equals(andKey)) {
            boolean val = false;
            for (int i = 1, size = policy.size(); i < size; ++i) {
                PdfObject child2 = policy.getObject(i);
                if (child2 == null) {
                    continue;
                }

                boolean val2 = false;
                // An operand that is neither a dictionary nor an array counts as false but still
                // takes part. Null entries are skipped.
                if (child2.isDictionary()) {
                    val2 = isCachedVisible(child2.asDictionary());
                } else if (child2.isArray()) {
                    val2 = evaluatePolicy(child2.asArray(), depth + 1);
                }

                // The first operand seeds the result, so an And with one operand equals that
                // operand, and an expression with no operands is false. If the first operand is
                // null, the seed stays false and an And then yields false.
                if (i == 1) {
                    val = val2;
                } else if (operator.equals(orKey)) {
                    // Operands are not short-circuited, so every referenced group is evaluated and
                    // cached.
                    val = val || val2;
                } else {
                    val = val && val2;
                }
            }
            return val;
        }
        return false;
    }

    /**
     * Evaluates the membership expression of an Optional Content Membership
     * Dictionary (Type /OCMD) or any non-OCG target, honoring /VE when present
     * and otherwise falling back to /P + /OCGs.
     */
    private boolean evaluateMembership(PdfDictionary ref) {
        // /VE takes precedence, do not consult /P or /OCGs when present.
        PdfArray ve = ref.getArray(veKey);
        if (ve != null) {
            return evaluatePolicy(ve, 0);
        }

        // The policy defaults to AnyOn.
        PdfKey policy = ref.getNameOr(pKey, anyOnKey);
        PdfObject ocgsObj = ref.getDirectValue(ocgsKey);
        if (ocgsObj == null) {
            return true;
        }
        // A single group dictionary decides alone, and the policy is then ignored.
        if (ocgsObj.isDictionary()) {
            return isCachedVisible(ocgsObj.asDictionary());
        }

        PdfArray ocgs = ocgsObj.asArray();
        if (ocgs == null) {
            return true;
        }

        // If the loop finishes without an early return, every group satisfied AllOn or AllOff, so
        // those policies yield true. AnyOn, AnyOff and unknown policy names yield false.
        boolean strict = policy.equals(allOnKey) || policy.equals(allOffKey);

        // Track whether any valid dictionary was encountered
        boolean valid = false;

        for (int i = 0, size = ocgs.size(); i < size; ++i) {
            PdfDictionary ocg = ocgs.getDictionary(i);
            if (ocg == null) {
                continue;
            }
            valid = true;
            boolean visible = isCachedVisible(ocg);

            if ((policy.equals(anyOnKey) && visible) || (policy.equals(anyOffKey) && !visible)) {
                return true;
            }
            if ((policy.equals(allOnKey) && !visible) || (policy.equals(allOffKey) && visible)) {
                return false;
            }
        }

        // If no valid OCGs were found, assume visible
        if (!valid) {
            // An array holding no dictionaries at all is treated as visible.
            return true;
        }
        return strict; // fall-through with no match
    }

}
