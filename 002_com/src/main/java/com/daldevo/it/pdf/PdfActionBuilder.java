/*
 * Converts the document's action tree into the immutable PdfAction model, including chained
 * next-actions, destinations and form or hide targets. toPdfAction starts a recursive walk through
 * buildAction and buildSubActions. That walk shares one TraversalState, which rejects a dictionary
 * already on the current path and limits the total number of actions converted; depth is capped
 * separately at 32 levels. buildDestination reads the fit type and its coordinates, and for go-to
 * destinations on this document it maps them through the page's default transform, swapping
 * horizontal and vertical fits on quarter-turned pages. Target paths and embedded-target chains
 * are walked with a 32-step bound.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import xss.it.pdf.action.PdfAction;
import xss.it.pdf.action.PdfDestination;

public final class PdfActionBuilder {
  private static final PdfKey typeKey = PdfKey.of("T");
  private static final PdfKey parentKey = PdfKey.of("Parent");
  private static final PdfKey revKey = PdfKey.of("R");
  private static final PdfKey countKey = PdfKey.of("N");
  private static final PdfKey pageIndexKey = PdfKey.of("P");
  private static final PdfKey actionKey = PdfKey.of("A");
  private static final PdfKey pageKey = PdfKey.of("P");

  /**
   * Each call starts a fresh TraversalState, so separate conversions never share a visit set or a
   * budget.
   */
  public static PdfAction toPdfAction(Action action, CoreDocument document) {
    return buildAction(action, document, 0, new TraversalState());
  }

  /** Guards against cyclic and oversized action chains. */
  static final class TraversalState {
    /**
     * Identity-based: two dictionaries with equal contents are distinct entries, and only the very
     * same object counts as revisited.
     */
    final Set<PdfDictionary> visited = Collections.<PdfDictionary>newSetFromMap(new IdentityHashMap<>());
    /**
     * Counts converted actions across the whole tree and is never restored, so one call converts
     * at most 1024 actions. Once the budget reaches 0, every further action becomes null.
     */
    int budget = 1024;
  }

  private static PdfAction buildAction(Action action, CoreDocument document, int depth, TraversalState state) {
    if (action == null || !action.isPresent() || state.budget <= 0) return null;
    PdfDictionary dictionary = action.dictionary();
    // A dictionary already on the path from the root means a cycle, so the action is dropped
    // instead of recursing forever.
    if (!state.visited.add(dictionary)) return null;
    state.budget--;
    List<PdfAction> subActions;
    try {
      // Children are built before this action's own type is examined, so they draw on the budget
      // first.
      subActions = buildSubActions(action, document, depth, state);
    } finally {
      // Removing the dictionary once its children are done keeps only the current ancestor chain
      // in the set. The same action reached through two sibling branches is therefore converted
      // twice rather than dropped.
      state.visited.remove(dictionary);
    }
    switch (action.type()) {
      case GO_TO:
        return new PdfAction.GoTo(toDestination(action.destination(document), document), subActions);
      // Remote targets keep their destination coordinates untransformed. The boolean argument is
      // false here and true for the embedded variant below.
      case GO_TO_R:
        return new PdfAction.RemoteGoTo(
            action.fileName().toString(),
            buildDestination(action.destination(document), document, true),
            false,
            subActions);
      // The embedded target chain starts at the dictionary stored under typeKey in this action.
      case GO_TO_E:
        return new PdfAction.RemoteGoTo(
            action.fileName().toString(),
            buildDestination(action.destination(document), document, true),
            true,
            buildEmbeddedTarget(action.dictionary().getDictionary(typeKey)),
            subActions);
      case URI:
        // Each URI byte maps to one char through ISO-8859-1, and a missing URI becomes an empty
        // string.
        return new PdfAction.Uri(textOf(action.uri(document)), subActions);
      case LAUNCH:
        return new PdfAction.Launch(action.fileName().toString(), subActions);
      case NAMED:
        // The action name is decoded as UTF-8, and null gives an empty string.
        return new PdfAction.Named(decodeString(action.namedAction()), subActions);
      case JAVASCRIPT:
        return new PdfAction.JavaScript(action.javascript().toString(), subActions);
      case HIDE:
        return new PdfAction.Hide(action.isNewWindow(), readFileNames(action), subActions);
      case SUBMIT_FORM:
        return new PdfAction.Form(false, readFileNames(action), action.fileName().toString(), action.flags(), subActions);
      case RESET_FORM:
        // Reset actions reuse Form with the first flag set to true and an empty file name, whereas
        // submit actions pass the action's file name.
        return new PdfAction.Form(true, readFileNames(action), "", action.flags(), subActions);
      default:
        // Types without a dedicated case keep only their mapped type and their sub-actions.
        return new PdfAction.Other(toActionType(action.type()), subActions);
    }
  }

  private static List<PdfAction> buildSubActions(Action action, CoreDocument document, int depth, TraversalState state) {
    // Actions at depth 32 or deeper get no children, which bounds recursion even when budget
    // remains.
    if (depth >= 32) return List.of();
    int count = action.nextCount();
    if (count == 0) return List.of();
    List<PdfAction> actions = new ArrayList<>(count);
    for (int i = 0; i < count; ++i) {
      PdfAction next = buildAction(action.nextAction(i), document, depth + 1, state);
      // Children that come back null (absent, cyclic or over budget) are skipped, so positions in
      // the result can differ from nextAction indexes.
      if (next != null) actions.add(next);
    }
    // The returned list is unmodifiable.
    return List.copyOf(actions);
  }

  public static PdfDestination toDestination(DestinationAction destination, CoreDocument document) {
    // Destinations built here go through the page's default transform.
    return buildDestination(destination, document, false);
  }

  private static PdfDestination buildDestination(
      DestinationAction destination, CoreDocument document, boolean skipTransform) {
    // Without a destination array the result is page -1, fit UNKNOWN and NaN for all five numbers.
    if (destination == null || destination.getArray() == null) {
      return new PdfDestination(
          -1, PdfDestination.Fit.UNKNOWN, Float.NaN, Float.NaN, Float.NaN, Float.NaN, Float.NaN);
    }
    int pageIndex = destination.getPageNumber(document);
    PdfDestination.Fit fit = toFit(destination.getTypeIndex());
    PdfArray array = destination.getArray();
    // matrix is null when the transform is skipped or the page cannot be resolved, and the
    // TransformMath calls below receive it as it is.
    Matrix matrix = skipTransform ? null : pageTransform(document, pageIndex);
    float left = Float.NaN;
    float top = Float.NaN;
    float right = Float.NaN;
    float bottom = Float.NaN;
    float zoom = Float.NaN;
    boolean rotated = TransformMath.isRotated90(matrix);
    switch (fit) {
      case XYZ:
        {
          // XYZ transforms left and top as one point so that both move together; zoom is copied
          // untouched.
          float x = readCoordinate(array, 0);
          float y = readCoordinate(array, 1);
          left = TransformMath.transformX(matrix, x, y);
          top = TransformMath.transformY(matrix, x, y);
          zoom = readCoordinate(array, 2);
          break;
        }
      case FIT_HORIZONTAL:
      case FIT_BOUNDING_BOX_HORIZONTAL:
        {
          // The single value is a vertical position, passed as y with x unknown (NaN).
          float value = readCoordinate(array, 0);
          // A quarter-turned page swaps horizontal and vertical fits.
          if (rotated) {
            fit =
                fit == PdfDestination.Fit.FIT_HORIZONTAL
                    ? PdfDestination.Fit.FIT_VERTICAL
                    : PdfDestination.Fit.FIT_BOUNDING_BOX_VERTICAL;
            // On a quarter-turned page the transformed value lies on the horizontal axis, so it is
            // stored as left.
            left = TransformMath.transformX(matrix, Float.NaN, value);
          } else {
            top = TransformMath.transformY(matrix, Float.NaN, value);
          }
          break;
        }
      case FIT_VERTICAL:
      case FIT_BOUNDING_BOX_VERTICAL:
        {
          // Here the value is a horizontal position passed as x. On a rotated page its image is
          // vertical and is stored as top.
          float value = readCoordinate(array, 0);
          if (rotated) {
            fit =
                fit == PdfDestination.Fit.FIT_VERTICAL
                    ? PdfDestination.Fit.FIT_HORIZONTAL
                    : PdfDestination.Fit.FIT_BOUNDING_BOX_HORIZONTAL;
            top = TransformMath.transformY(matrix, value, Float.NaN);
          } else {
            left = TransformMath.transformX(matrix, value, Float.NaN);
          }
          break;
        }
      case FIT_RECTANGLE:
        {
          float lo___left = readCoordinate(array, 0);
          float lo___bottom = readCoordinate(array, 1);
          float ho___right = readCoordinate(array, 2);
          float ho___top = readCoordinate(array, 3);
          // Both corners are transformed, and min and max then keep left no greater than right and
          // top no greater than bottom whatever the transform flips. Example: corners mapping to
          // (300, 500) and (100, 700) give left 100, right 300, top 500 and bottom 700.
          float transformedLeft = TransformMath.transformX(matrix, lo___left, lo___bottom);
          float transformedTop = TransformMath.transformY(matrix, lo___left, lo___bottom);
          float transformedRight = TransformMath.transformX(matrix, ho___right, ho___top);
          float transformedBottom = TransformMath.transformY(matrix, ho___right, ho___top);
          left = Math.min(transformedLeft, transformedRight);
          right = Math.max(transformedLeft, transformedRight);
          top = Math.min(transformedTop, transformedBottom);
          bottom = Math.max(transformedTop, transformedBottom);
          break;
        }
      // FIT, FIT_BOUNDING_BOX and UNKNOWN read no coordinates, so every number stays NaN.
      default:
        break;
    }
    return new PdfDestination(pageIndex, fit, left, top, right, bottom, zoom);
  }

  /** Reads a coordinate; the first two array entries are the page and the fit type. */
  private static float readCoordinate(PdfArray array, int index) {
    // Example: for [page, fit, 10, 20, 1.5], which has size 5, index 2 reads entry 4 (1.5), while
    // index 3 gives NaN because 5 >= 5.
    if (array == null || index + 2 >= array.size()) return Float.NaN;
    PdfObject object = array.get(index + 2);
    return object != null && object.isNumber() ? object.getFloat() : Float.NaN;
  }

  private static Matrix pageTransform(CoreDocument document, int pageIndex) {
    // A null document, a negative or too-large page index, or a missing page dictionary gives no
    // transform.
    if (document == null || pageIndex < 0 || pageIndex >= document.getPageCount()) return null;
    PdfDictionary pageDict = document.getPage(pageIndex);
    if (pageDict == null) return null;
    return new CorePage(document, pageDict).getDefaultTransform();
  }

  private static PdfDestination.Fit toFit(int typeIndex) {
    // Indexes 1 to 8 map to the fits listed; 0, negative values and anything above 8 give UNKNOWN.
    switch (typeIndex) {
      case 1:
        return PdfDestination.Fit.XYZ;
      case 2:
        return PdfDestination.Fit.FIT;
      case 3:
        return PdfDestination.Fit.FIT_HORIZONTAL;
      case 4:
        return PdfDestination.Fit.FIT_VERTICAL;
      case 5:
        return PdfDestination.Fit.FIT_RECTANGLE;
      case 6:
        return PdfDestination.Fit.FIT_BOUNDING_BOX;
      case 7:
        return PdfDestination.Fit.FIT_BOUNDING_BOX_HORIZONTAL;
      case 8:
        return PdfDestination.Fit.FIT_BOUNDING_BOX_VERTICAL;
      default:
        return PdfDestination.Fit.UNKNOWN;
    }
  }

  private static PdfAction.Type toActionType(Action.Type type) {
    switch (type) {
      case GO_TO:
        return PdfAction.Type.GO_TO;
      case GO_TO_R:
        return PdfAction.Type.GO_TO_REMOTE;
      case GO_TO_E:
        return PdfAction.Type.GO_TO_EMBEDDED;
      case URI:
        return PdfAction.Type.URI;
      case LAUNCH:
        return PdfAction.Type.LAUNCH;
      case NAMED:
        return PdfAction.Type.NAMED;
      case JAVASCRIPT:
        return PdfAction.Type.JAVASCRIPT;
      case HIDE:
        return PdfAction.Type.HIDE;
      case SUBMIT_FORM:
        return PdfAction.Type.SUBMIT_FORM;
      case RESET_FORM:
        return PdfAction.Type.RESET_FORM;
      case THREAD:
        return PdfAction.Type.THREAD;
      case SOUND:
        return PdfAction.Type.SOUND;
      case MOVIE:
        return PdfAction.Type.MOVIE;
      case IMPORT_DATA:
        return PdfAction.Type.IMPORT_DATA;
      case SET_OCG_STATE:
        return PdfAction.Type.SET_OCG_STATE;
      case RENDITION:
        return PdfAction.Type.RENDITION;
      case TRANS:
        return PdfAction.Type.TRANSITION;
      case GO_TO_3D_VIEW:
        return PdfAction.Type.GO_TO_3D_VIEW;
      case UNKNOWN:
        return PdfAction.Type.UNKNOWN;
      default:
        // Reached only if Action.Type has a constant not listed above.
        throw new IncompatibleClassChangeError();
    }
  }

  private static List<String> readFileNames(Action action) {
    List<String> values = new ArrayList<>();
    for (PdfObject value : action.targets()) {
      if (value == null) continue;
      // A hex string target is taken as its text directly, and a dictionary target becomes its
      // dotted field path.
      if (value.isHexString()) {
        values.add(value.getRange().toString());
      } else {
        PdfDictionary target = value.asDictionary();
        if (target == null) continue;
        String path = buildTargetPath(target);
        // Dictionaries whose whole chain has empty names are left out, as are entries that are
        // neither hex strings nor dictionaries.
        if (!path.isEmpty()) values.add(path);
      }
    }
    return List.copyOf(values);
  }

  /** Builds the chain of embedded targets, innermost first, so each links to its child. */
  private static PdfAction.EmbeddedTarget buildEmbeddedTarget(PdfDictionary target) {
    List<PdfDictionary> list = new ArrayList<>();
    Set<PdfDictionary> visited = Collections.<PdfDictionary>newSetFromMap(new IdentityHashMap<>());
    PdfDictionary cur = target;
    // Stops at a missing link, after 32 dictionaries, or when a dictionary repeats, so a looped
    // chain ends after its first round.
    while (cur != null && list.size() < 32 && visited.add(cur)) {
      list.add(cur);
      cur = cur.getDictionary(typeKey);
    }
    PdfAction.EmbeddedTarget built = null;
    // Example: the chain A to B to C is built as C with a null child, then B wrapping C, then A
    // wrapping B, and A is returned. A null target returns null.
    for (int i = list.size() - 1; i >= 0; i--) {
      PdfDictionary item = list.get(i);
      PdfObject pageObject = item.getDirectValue(pageIndexKey);
      PdfObject childObject = item.getDirectValue(actionKey);
      PdfObject fileObject = item.getDirectValue(countKey);
      String file = fileObject != null && fileObject.isHexString() ? fileObject.getRange().toString() : null;
      // Numeric fields default to -1 and text fields to null when the entry has another type. The
      // first flag is true only when the name under revKey equals pageKey.
      built = new PdfAction.EmbeddedTarget(
          pageKey.equals(item.getNameObject(revKey)),
          file,
          pageObject != null && pageObject.isNumber() ? pageObject.getInt() : -1,
          pageObject != null && pageObject.isHexString() ? pageObject.getRange().toString() : null,
          childObject != null && childObject.isNumber() ? childObject.getInt() : -1,
          childObject != null && childObject.isHexString() ? childObject.getRange().toString() : null,
          built);
    }
    return built;
  }

  /** Joins the partial names up the parent chain into a dotted field name. */
  private static String buildTargetPath(PdfDictionary target) {
    StringBuilder builder = new StringBuilder();
    PdfDictionary current = target;
    int cnt = 0;
    // No visited set is kept here: the 32-step limit alone ends a looped parent chain, whose names
    // then repeat in the path.
    while (current != null && cnt < 32) {
      String name = current.getString(typeKey).toString();
      if (!name.isEmpty()) {
        // Names are prepended, so the root ends up first: target "b" under parent "a" gives "a.b".
        // Empty names add no dot.
        if (builder.length() > 0) builder.insert(0, '.');
        builder.insert(0, name);
      }
      PdfObject parent = current.getDirectValue(parentKey);
      current = parent == null ? null : parent.asDictionary();
      cnt++;
    }
    return builder.toString();
  }

  private static String decodeString(PdfKey value) {
    return value == null ? "" : new String(value.toBytes(), StandardCharsets.UTF_8);
  }

  private static String textOf(PdfKey value) {
    return value == null ? "" : new String(value.toBytes(), StandardCharsets.ISO_8859_1);
  }
}
