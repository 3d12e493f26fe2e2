/*
 * Reads optional entries from a link action dictionary: R as a reference string, and U and C from
 * the first dictionary in its X array. Every reader accepts a null action and reports absence as
 * an empty Optional or NaN instead of throwing.
 */
package xss.it.pdf.annotations;

import com.daldevo.it.pdf.PdfKey;
import com.daldevo.it.pdf.PdfArray;
import com.daldevo.it.pdf.PdfDictionary;

import java.util.Optional;

final class LinkActionReader {
    private static final PdfKey typeKey = PdfKey.of("Type");
    private static final PdfKey subtypeKey = PdfKey.of("Subtype");
    private static final PdfKey referenceKey = PdfKey.of("R");
    private static final PdfKey xObjectKey = PdfKey.of("X");
    private static final PdfKey destKey = PdfKey.of("D");
    private static final PdfKey actionKey = PdfKey.of("A");
    private static final PdfKey uriKey = PdfKey.of("U");
    private static final PdfKey colorKey = PdfKey.of("C");
    private static final PdfKey flagsKey = PdfKey.of("F");

    static Optional<String> findReference(PdfDictionary action) {
        if (action == null || !action.hasKey(referenceKey)) {
            return Optional.empty();
        }

        return Optional.of(action.getString(referenceKey).toString());
    }

    static Optional<String> findUriText(PdfDictionary action) {
        PdfDictionary xObject = getXObjectDict(action);
        return xObject == null || !xObject.hasKey(uriKey)
                ? Optional.empty()
                : Optional.of(xObject.getString(uriKey).toString());
    }

    /**
     * NaN marks a missing color because any float could be a real value, so callers must test it
     * with Double.isNaN.
     */
    static double getColorValue(PdfDictionary action) {
        PdfDictionary xObject = getXObjectDict(action);
        return xObject == null || !xObject.hasKey(colorKey)
                ? Double.NaN
                : xObject.getFloat(colorKey);
    }

    /**
     * Only the first entry of the X array is consulted, and a missing or empty array gives null.
     */
    private static PdfDictionary getXObjectDict(PdfDictionary action) {
        if (action == null) {
            return null;
        }

        PdfArray xObjectArray = action.getArray(xObjectKey);
        return xObjectArray == null || xObjectArray.size() == 0
                ? null
                : xObjectArray.getDictionary(0);
    }
}
