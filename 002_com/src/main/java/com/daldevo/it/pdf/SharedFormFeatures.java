package com.daldevo.it.pdf;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Finds the shared-form workflows an XMP metadata packet declares (ad hoc workflow type), which
 * this library does not take part in.
 */
public final class SharedFormFeatures {
    private static final String WORKFLOW_NAMESPACE = "http://ns.adobe.com/AcrobatAdhocWorkflow/1.0/";

    /** A shared-form workflow. */
    public enum Feature {
        /** Forms distributed and collected by e-mail. */
        SHARED_FORM_EMAIL,
        /** Forms collected through a server. */
        SHARED_FORM_ACROBAT,
        /** Forms collected in a shared folder. */
        SHARED_FORM_FILESYSTEM
    }

    private final PdfStream metadata;

    public SharedFormFeatures(PdfStream metadata) {
        this.metadata = metadata;
    }

    /** The workflows declared in the packet, in document order; empty when it cannot be read. */
    public List<Feature> features() {
        List<Feature> features = new ArrayList<>();
        Document xml = XmpMetadataSync.parse(metadata);
        if (xml == null) {
            return features;
        }
        NodeList types = xml.getElementsByTagNameNS(WORKFLOW_NAMESPACE, "workflowType");
        for (int i = 0; i < types.getLength(); i++) {
            switch (types.item(i).getTextContent().trim()) {
                case "0" -> features.add(Feature.SHARED_FORM_EMAIL);
                case "1" -> features.add(Feature.SHARED_FORM_ACROBAT);
                case "2" -> features.add(Feature.SHARED_FORM_FILESYSTEM);
                default -> {
                    // Other values name no known workflow.
                }
            }
        }
        return features;
    }
}
