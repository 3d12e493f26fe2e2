/*
 * Hands HookHolder a new Hook instance that overrides no methods.
 */
package xss.it.pdf.geom;

import com.daldevo.it.pdf.HookHolder;

/**
 * Installs an empty hook.
 */
final class LibraryInit {

    static void init() {
        HookHolder.setHook(new HookHolder.Hook() {
        });
    }
}
