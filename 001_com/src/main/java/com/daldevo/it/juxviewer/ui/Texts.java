/*
 * Resolves UI strings for one fixed locale from a ResourceBundle loaded once at construction. get
 * looks a key up and, only when arguments are passed, runs it through MessageFormat using the same
 * locale.
 */
package com.daldevo.it.juxviewer.ui;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The localized UI texts for one locale, backed by the bundle
 * {@code com.daldevo.it.juxviewer.ui.texts}. Keys missing from the bundle return the key
 * itself.
 * <p>
 * Instances are immutable; {@link I18n} keeps one current instance and observers
 * re-query through it.
 */
public final class Texts {
    private static final String BUNDLE = "com.daldevo.it.juxviewer.ui.texts";

    private final Locale locale;
    private final ResourceBundle bundle;

    /**
     * @param locale the locale to resolve against, or {@code null} for the JVM default
     */
    public Texts(Locale locale) {
        this.locale = locale == null ? Locale.getDefault() : locale;
        // Loads the bundle through this class's module, using the standard ResourceBundle fallback
        // from the given locale toward the base bundle.
        bundle = ResourceBundle.getBundle(BUNDLE, this.locale, Texts.class.getModule());
    }

    /** The locale these texts resolve against. */
    public Locale locale() {
        return locale;
    }

    /**
     * Looks up {@code key}; with {@code args}, formats the message with
     * {@link MessageFormat} (apostrophes inside the message must be doubled, {@code ''}).
     */
    public String get(String key, Object... args) {
        String text;
        try {
            text = bundle.getString(key);
        } catch (MissingResourceException e) {
            // A missing key yields the key itself and skips formatting, so its arguments are
            // ignored.
            return key;
        }
        // With no arguments the bundle text is returned untouched, so MessageFormat quoting rules
        // such as doubled apostrophes and braces only take effect on calls that pass arguments.
        return args.length == 0 ? text : new MessageFormat(text, locale).format(args);
    }
}
