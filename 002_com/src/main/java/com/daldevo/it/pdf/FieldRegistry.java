package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The fields of a form by fully qualified name, in the order they were registered. A name also
 * stands for the group of fields below it: "a" groups "a", "a.b" and "a.b.c".
 */
public final class FieldRegistry {

    /** Fields that share a name prefix. */
    public static final class FieldGroup {
        private final List<FormField> fields;

        FieldGroup(List<FormField> fields) {
            this.fields = fields;
        }

        public int size() {
            return fields.size();
        }

        /** The field at {@code index}, or null when out of range. */
        public FormField get(int index) {
            return index >= 0 && index < fields.size() ? fields.get(index) : null;
        }
    }

    private final Map<String, FormField> fields = new LinkedHashMap<>();
    private final FieldGroup all = new FieldGroup(new ArrayList<>());

    /** Adds a field; false when the name is empty or already taken. */
    public boolean register(Chars fullName, FormField field) {
        String name = fullName.toString();
        if (name.isEmpty() || fields.containsKey(name)) {
            return false;
        }
        fields.put(name, field);
        all.fields.add(field);
        return true;
    }

    /** The field with exactly this name, or null. */
    public FormField find(Chars fullName) {
        return fields.get(fullName.toString());
    }

    /** Every field. */
    public FieldGroup all() {
        return all;
    }

    /** The fields named {@code name} or below it; null when there are none. */
    public FieldGroup group(Chars name) {
        String prefix = name.toString();
        List<FormField> found = new ArrayList<>();
        for (Map.Entry<String, FormField> entry : fields.entrySet()) {
            String key = entry.getKey();
            if (key.equals(prefix) || key.startsWith(prefix + ".")) {
                found.add(entry.getValue());
            }
        }
        return found.isEmpty() ? null : new FieldGroup(found);
    }
}
