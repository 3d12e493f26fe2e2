package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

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

    /**
     * Always returns a list, empty when the dictionary or its AF array is absent. Entries that are
     * not dictionaries are skipped.
     */
    public static List<AssociatedFile> getAssociatedFiles(PdfDictionary dict) {
        List<AssociatedFile> results = new ArrayList<>();
        PdfArray array = dict != null ? dict.getArray(AF_KEY) : null;
        if (array == null) {
            return results;
        }
        for (int i = 0; i < array.size(); i++) {
            PdfObject item = array.getObject(i);
            PdfDictionary fileSpec = item != null ? item.getDictionary() : null;
            if (fileSpec == null) {
                continue;
            }
            FileSpecResolver resolver = new FileSpecResolver(item);
            Chars name = resolver.getFileName();
            PdfKey relationship = fileSpec.getName(AF_RELATIONSHIP_KEY);
            // A missing relationship becomes "Unspecified". Name bytes are mapped one to one to
            // characters through ISO-8859-1.
            String relationshipText = relationship.isEmpty() ? "Unspecified" : new String(relationship.toBytes(), StandardCharsets.ISO_8859_1);
            PdfStream stream = resolver.getEmbeddedStream();
            // data is null when the file specification carries no embedded stream.
            byte[] data = stream != null ? EmbeddedFiles.extractContent(stream) : null;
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
