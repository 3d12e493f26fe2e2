/*
 * Implements the event-handler interface with no script support. Every event callback ignores its
 * arguments and keeps no state. execute always returns an error result and never runs the script.
 * Because the callbacks ignore the caller's change, value, selection and accepted arrays, those
 * arrays keep exactly the values the caller passed in.
 */
package com.daldevo.it.pdf;

import java.util.Optional;

public final class NullEventHandler implements EventHandler {
  /**
   * Always returns a present error, with position 1, 1 and a fixed message, in the same result
   * shape that EventDispatcher uses for its busy and duplicate-event errors. The script is never
   * read, so an empty script gets the same error.
   */
  @Override
  public Optional<ScriptHost.ErrorResult> execute(Chars script) {
    return Optional.of(
        new ScriptHost.ErrorResult(1, 1, Chars.ofString("JavaScript support not present")));
  }

  @Override
  public void onDocOpen(Chars name) {}

  @Override
  public void onDocWillPrint() {}

  @Override
  public void onDocDidPrint() {}

  @Override
  public void onDocWillSave() {}

  @Override
  public void onDocDidSave() {}

  @Override
  public void onDocWillClose() {}

  @Override
  public void onPageOpen() {}

  @Override
  public void onPageClose() {}

  @Override
  public void onPageInView() {}

  @Override
  public void onPageOutView() {}

  @Override
  public void onFieldMouseDown(boolean shiftDown, boolean ctrlDown, FormField field) {}

  @Override
  public void onFieldMouseEnter(boolean shiftDown, boolean ctrlDown, FormField field) {}

  @Override
  public void onFieldMouseExit(boolean shiftDown, boolean ctrlDown, FormField field) {}

  @Override
  public void onFieldMouseUp(boolean shiftDown, boolean ctrlDown, FormField field) {}

  @Override
  public void onFieldFocus(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value) {}

  @Override
  public void onFieldBlur(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value) {}

  @Override
  public void onFieldCalculate(
      FormField source,
      FormField target,
      Chars[] value,
      boolean[] accepted) {}

  @Override
  public void onFieldFormat(FormField target, Chars[] value) {}

  /**
   * Unlike EventDispatcher, nothing is written back into change, selection or accepted, so a
   * caller that reads them afterwards sees its own inputs.
   */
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
      boolean[] accepted) {}

  @Override
  public void onFieldValidate(
      Chars[] change,
      Chars changeEx,
      boolean willCommit,
      boolean shiftDown,
      boolean ctrlDown,
      FormField field,
      Chars[] value,
      boolean[] accepted) {}

  @Override
  public void onExternalExec() {}
}
