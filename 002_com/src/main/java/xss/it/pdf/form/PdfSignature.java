package xss.it.pdf.form;

import com.daldevo.it.pdf.SignatureDictionary;
import com.daldevo.it.pdf.PdfSignatureFactoryHolder;
import com.daldevo.it.pdf.SignatureVerifier;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One signature present in a document.
 */
public final class PdfSignature {
    /**
     * The document bytes are kept so certificates() and check() can verify against them. Each of
     * those calls runs SignatureVerifier.verify again, and nothing is cached.
     */
    private final SignatureDictionary signature;
    private final byte[] fileBytes;
    private final String fieldName;
    static {
        // Construction is handed to PdfSignatureFactoryHolder when this class initializes. The
        // constructor is package-private.
        PdfSignatureFactoryHolder.setFactory(PdfSignature::new);
    }
    /**
     * What checking a signed document established.
     */
    public enum Status {
        /** The signature is valid and covers the whole document. */
        VALID,
        /** The signature is valid but does not cover the whole file. */
        VALID_PARTIAL_COVERAGE,
        /** The signature did not verify. */
        MODIFIED,
        /** Checking could not complete. */
        UNKNOWN
    }
    /**
     * The outcome of checking a signed document, with the reason behind it.
     *
     * @param status            what was established.
     * @param detail            the reason behind the status.
     * @param signatureVerified whether the signature itself was verified.
     */
    public record Check(Status status, String detail, boolean signatureVerified) {

        /**
         * A check where the signature value is not separately verified.
         */
        public Check(Status status, String detail) {
            // Sets signatureVerified to false.
            this(status, detail, false);
        }

        @Override
        public String toString() {
            // Shows the status followed by the detail in parentheses. signatureVerified is left
            // out.
            return status + " (" + detail + ")";
        }
    }

    PdfSignature(SignatureDictionary signature, byte[] fileBytes, String fieldName) {
        this.signature = signature;
        this.fileBytes = fileBytes;
        this.fieldName = fieldName;
    }

    /**
     * @return the signature field's name.
     */
    public String fieldName() {
        return fieldName;
    }

    /**
     * Who signed, as the signature itself claims.
     *
     * @return the signer's name.
     */
    public String signerName() {
        // This is the name the signature itself claims; nothing here compares it with the
        // certificates.
        return signature.getSignerName().toString();
    }

    /** @return the recorded reason for signing. */
    public String reason() {
        return signature.getReason().toString();
    }

    /** @return the recorded signing location. */
    public String location() {
        return signature.getLocation().toString();
    }

    /** @return the recorded contact information. */
    public String contactInfo() {
        return signature.getContactInfo().toString();
    }

    /**
     * The time the signer claims to have signed, as the signature records it.
     */
    public String claimedSigningTime() {
        return signature.getSigningTime().toString();
    }

    /**
     * The certificates carried by the signature.
     *
     * @return an unmodifiable copy of the certificates.
     */
    public List<X509Certificate> certificates() {
        // Runs a full verification just to read the certificates. List.copyOf throws
        // NullPointerException on a null element.
        return List.copyOf(SignatureVerifier.verify(signature, fileBytes).certificates());
    }

    /**
     * Checks this signature against the document's bytes.
     *
     * @return a non-null result.
     */
    public Check check() {
        SignatureVerifier.Result result = SignatureVerifier.verify(signature, fileBytes);
        // The switch has no default, so every verifier status needs its own case.
        Status status = switch (result.status()) {
            case VALID -> Status.VALID;
            case VALID_PARTIAL_COVERAGE -> Status.VALID_PARTIAL_COVERAGE;
            case MODIFIED -> Status.MODIFIED;
            case UNKNOWN -> Status.UNKNOWN;
        };
        // signatureVerified comes from result.valid(), which is separate from the mapped status.
        return new Check(status, result.message(), result.valid());
    }

    @Override
    public String toString() {
        // Calls signerName(), so the signature is read on every call.
        return "PdfSignature[" + fieldName + ", " + signerName() + "]";
    }
}
