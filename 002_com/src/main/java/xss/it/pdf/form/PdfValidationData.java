package xss.it.pdf.form;

import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import xss.it.pdf.exceptions.PdfArgumentException;

/**
 * Validation material for a digital signature: encoded certificates, CRLs and
 * OCSP responses.
 *
 * <pre>{@code
 * PdfValidationData ltv = new PdfValidationData()
 *         .add(issuerCertificate)
 *         .add(revocationList)
 *         .addOcspResponse(ocspResponseBytes);
 * }</pre>
 *
 * <p>Values and their order of insertion are preserved. An instance
 * containing no material is allowed.</p>
 */
public final class PdfValidationData {
    /**
     * Three independent lists. Each keeps insertion order, and duplicates are not filtered out.
     */
    private final List<byte[]> certificateBytes = new ArrayList<>();
    private final List<byte[]> crlBytes = new ArrayList<>();
    private final List<byte[]> ocspBytes = new ArrayList<>();

    /**
     * Adds a certificate.
     *
     * @param certificate the certificate to embed
     * @return this object, for chaining
     * @throws PdfArgumentException if the certificate is {@code null} or cannot
     *                               be encoded
     */
    public PdfValidationData add(X509Certificate certificate) {
        if (certificate == null) {
            throw new PdfArgumentException("certificate must not be null");
        }
        try {
            // The bytes are encoded when the certificate is added, so an encoding failure surfaces
            // here as PdfArgumentException with its cause kept.
            certificateBytes.add(certificate.getEncoded());
        } catch (CertificateEncodingException e) {
            throw new PdfArgumentException("the certificate could not be encoded", e);
        }
        return this;
    }

    /**
     * Adds a certificate revocation list.
     *
     * @param crl the CRL to embed
     * @return this object, for chaining
     * @throws PdfArgumentException if the CRL is {@code null} or cannot be encoded
     */
    public PdfValidationData add(X509CRL crl) {
        if (crl == null) {
            throw new PdfArgumentException("crl must not be null");
        }
        try {
            crlBytes.add(crl.getEncoded());
        } catch (CRLException e) {
            throw new PdfArgumentException("the CRL could not be encoded", e);
        }
        return this;
    }

    /**
     * Adds a DER-encoded OCSP response.
     *
     * @param derResponse the non-empty response bytes; a copy is stored
     * @return this object, for chaining
     * @throws PdfArgumentException if the response is {@code null} or empty
     */
    public PdfValidationData addOcspResponse(byte[] derResponse) {
        // Null and zero-length arrays are rejected alike, and the content is not parsed.
        if (derResponse == null || derResponse.length == 0) {
            throw new PdfArgumentException("an OCSP response must not be empty");
        }
        // The copy means that later writes to the caller's array leave the stored response
        // unchanged.
        ocspBytes.add(derResponse.clone());
        return this;
    }

    /** @return whether no validation material has been added */
    public boolean isEmpty() {
        // True only when all three lists are empty, which is a permitted state.
        return certificateBytes.isEmpty() && crlBytes.isEmpty() && ocspBytes.isEmpty();
    }

    /** @return the encoded certificates in insertion order */
    public List<byte[]> certificates() {
        // The list view cannot be modified, but its elements are the stored arrays and not copies.
        return Collections.unmodifiableList(certificateBytes);
    }

    /** @return the encoded CRLs in insertion order */
    public List<byte[]> crls() {
        return Collections.unmodifiableList(crlBytes);
    }

    /** @return the DER-encoded OCSP responses in insertion order */
    public List<byte[]> ocspResponses() {
        return Collections.unmodifiableList(ocspBytes);
    }
}
