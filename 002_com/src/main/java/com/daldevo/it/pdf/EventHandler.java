/*
 * Declares one entry point for each script event: document lifecycle, page visibility, field mouse
 * and focus, the field value events (calculate, format, keystroke, validate) and an external run.
 * Only focus, blur and the value events take value arrays; calculate, keystroke and validate also
 * pass an accepted flag.
 */
package com.daldevo.it.pdf;

import java.util.Optional;

/**
 * One script event scope. An {@code on*} call sets up the event that the next {@link #execute}
 * runs its script against; the array arguments are slots the script may write back into.
 */
public interface EventHandler {

  /**
   * Runs the script against whatever event the last on* call set up, so that call must come first;
   * a present result carries the script's error.
   */
  Optional<ScriptHost.ErrorResult> execute(Chars script);

  void onDocOpen(Chars name);

  void onDocWillPrint();

  void onDocDidPrint();

  void onDocWillSave();

  void onDocDidSave();

  void onDocWillClose();

  void onPageOpen();

  void onPageClose();

  void onPageInView();

  void onPageOutView();

  void onFieldMouseDown(boolean shiftDown, boolean ctrlDown, FormField field);

  void onFieldMouseEnter(boolean shiftDown, boolean ctrlDown, FormField field);

  void onFieldMouseExit(boolean shiftDown, boolean ctrlDown, FormField field);

  void onFieldMouseUp(boolean shiftDown, boolean ctrlDown, FormField field);

  void onFieldFocus(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value);

  void onFieldBlur(boolean shiftDown, boolean ctrlDown, FormField field, Chars[] value);

  void onFieldCalculate(FormField source, FormField target, Chars[] value, boolean[] accepted);

  void onFieldFormat(FormField target, Chars[] value);

  void onFieldKeystroke(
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
      boolean[] accepted);

  /**
   * Unlike onFieldKeystroke, validate takes no selection range and no formatted or key-rejectable
   * flags.
   */
  void onFieldValidate(
      Chars[] change,
      Chars changeEx,
      boolean willCommit,
      boolean shiftDown,
      boolean ctrlDown,
      FormField field,
      Chars[] value,
      boolean[] accepted);

  void onExternalExec();
}
