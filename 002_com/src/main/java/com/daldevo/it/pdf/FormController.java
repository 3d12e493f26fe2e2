package com.daldevo.it.pdf;

/**
 * The form filler of a session: what handles input for the form widgets of its
 * {@link FormManager}.
 */
public final class FormController {
    private final FormManager manager;

    public FormController(FormManager manager) {
        this.manager = manager;
    }
}
