/*
 * Reads the AF array of a catalog or page dictionary and resolves each file-specification entry
 * into its name, relationship, description and embedded bytes. listAssociated turns those results
 * into the public type and returns them as an unmodifiable list.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import xss.it.pdf.document.PdfAssociatedFile;

public final class AssociatedFiles {
    private static final PdfKey AF_KEY = PdfKey.of("AF");
    private static final PdfKey AF_RELATIONSHIP_KEY = PdfKey.of("AFRelationship");
    private static final PdfKey DESC_KEY = PdfKey.of("Desc");

    public record AssociatedFile(
        String name,
        String relationship,
        String description,
        byte[] data
    ) {
    }

    /** The associated files of a catalog or page dictionary, for the public API. */
    public static List<PdfAssociatedFile> listAssociated(PdfDictionary dict) {
        List<PdfAssociatedFile> files = new ArrayList<>();
        for (AssociatedFile file : getAssociatedFiles(dict)) {
            files.add(new PdfAssociatedFile(file.name(),
                PdfAssociatedFile.Relationship.from(file.relationship()), file.relationship(),
                file.description(), file.data()));
        }
        // Returns an unmodifiable copy, while getAssociatedFiles hands back a mutable list.
        return List.copyOf(files);
    }

    public static List<AssociatedFile> getAssociatedFiles(PdfDictionary dict) {
        List<AssociatedFile> results = new ArrayList<>();
        // A null dictionary or a missing AF array yields an empty list.
        PdfArray array = dict != null ? dict.getArray(AF_KEY) : null;
        if (array == null) {
            return results;
        }
        for (int i = 0; i < array.size(); i++) {
            PdfObject item = array.getObject(i);
            // Entries that do not resolve to a dictionary are skipped, so the result can be
            // shorter than the array.
            PdfDictionary fileSpec = item != null ? item.getDictionary() : null;
            if (fileSpec == null) {
                continue;
            }
            FileSpec resolver = new FileSpec(item);
            Chars name = resolver.resolveFileName();
            PdfKey relationship = fileSpec.getName(AF_RELATIONSHIP_KEY);
            // A missing AFRelationship becomes "Unspecified"; otherwise each name byte maps to one
            // character.
            String relationshipText = relationship.isEmpty() ? "Unspecified" : new String(relationship.toBytes(), StandardCharsets.ISO_8859_1);
            PdfStream stream = resolver.getEmbeddedFile();
            // data is null when the specification has no embedded stream.
            byte[] data = stream != null ? EmbeddedFiles.extractContent(stream) : null;
            // A missing Desc becomes an empty string.
            String description = fileSpec.containsKey(DESC_KEY) ? fileSpec.getString(DESC_KEY).toString() : "";
            results.add(new AssociatedFile(
                name != null ? name.toString() : "",
                relationshipText,
                description,
                data
            ));
        }
        return results;
    }
}
