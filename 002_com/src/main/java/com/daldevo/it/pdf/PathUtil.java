package com.daldevo.it.pdf;

/**
 * Device-independent paths, the form scripts see in {@code doc.path}: separators become '/', and
 * a drive such as "C:" becomes a leading "/C". For example "C:\docs\a.pdf" gives "/C/docs/a.pdf".
 */
public final class PathUtil {

    private PathUtil() {
    }

    public static Chars toPath(Chars path) {
        String text = path.toString().replace('\\', '/');
        if (text.length() >= 2 && text.charAt(1) == ':' && Character.isLetter(text.charAt(0))) {
            String rest = text.substring(2);
            text = "/" + text.charAt(0) + (rest.startsWith("/") || rest.isEmpty() ? rest : "/" + rest);
        }
        return Chars.ofString(text);
    }
}
