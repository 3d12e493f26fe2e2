/*
 * Holds the active locale's texts in one observable property. setLocale swaps in a fresh Texts
 * only when the resolved locale differs, get reads through whichever instance is current, and text
 * wraps the same lookup in a binding that depends on that property, so every bound label
 * recomputes once per locale switch.
 */
package com.daldevo.it.juxviewer.ui;

import java.util.Locale;

import javafx.beans.Observable;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Single locale holder for the viewer and its widgets. The current {@link Texts} is
 * held in an observable property, so {@link #text(String, Object[])} bindings rebuild
 * themselves whenever the texts change.
 */
public final class I18n {
    private final ObjectProperty<Texts> texts = new SimpleObjectProperty<>(this, "texts", new Texts(null));

    /** Switches the locale ({@code null} means the JVM default); a no-op when the active one already matches. */
    public void setLocale(Locale locale) {
        // Null is resolved to the JVM default before comparing, so calling with null while the
        // default is already active creates no new Texts and fires no change.
        if (!texts.get().locale().equals(locale == null ? Locale.getDefault() : locale)) {
            texts.set(new Texts(locale));
        }
    }

    public Locale locale() {
        return texts.get().locale();
    }

    /** The observed property holding the current {@link Texts}. */
    public ObjectProperty<Texts> textsProperty() {
        return texts;
    }

    /** Looks up a text by key, formatted with {@code args}. */
    public String get(String key, Object... args) {
        return texts.get().get(key, args);
    }

    /** A string binding recomputed when the texts change. */
    public StringBinding text(String key, Object... args) {
        return Bindings.createStringBinding(() -> texts.get().get(key, args), new Observable[]{texts});
    }
}
