package com.daldevo.it.pdf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PSSParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Checks whether a PDF signature still matches the bytes its
 * {@code /ByteRange} covers.
 *
 * <p>The {@code /Contents} CMS (PKCS#7) blob is parsed as DER, or, failing
 * that, after normalising BER to DER. The signed message digest (and, for an
 * RFC 3161 timestamp token, the {@code TSTInfo} imprint; for
 * {@code adbe.pkcs7.sha1}, the encapsulated SHA-1 digest) is compared with
 * the digest of the covered bytes, and the signature value is then verified
 * with the signer's certificate key. Whether that certificate is trusted,
 * expired or revoked is not checked.
 *
 * <p>When the blob cannot be parsed, the message digest is located by
 * scanning for its OID, so the document can still be found
 * {@link Status#MODIFIED}, but never valid.
 */
public final class SignatureVerifier {

    /** The result of checking a signature against the bytes it covers. */
    public enum Status {
        /**
         * The signature and the signed bytes verify, and the signature covers
         * the whole file.
         */
        VALID,
        /**
         * The signature and the signed bytes verify, but the signature does
         * not cover the whole file.
         */
        VALID_PARTIAL_COVERAGE,
        /**
         * The signed bytes no longer match what was signed, or the signature
         * does not verify with the signer's certificate.
         */
        MODIFIED,
        /** The signature could not be checked. */
        UNKNOWN
    }

    /**
     * The outcome of {@link #verify}: a status, a message stating what was
     * checked, every certificate the {@code /Contents} CMS blob carries (the
     * signer's own first, when it was found), and whether the signature value
     * was verified with the signer's certificate key.
     */
    public record Result(Status status, String message, List<X509Certificate> certificates, boolean valid) {
    }

    /**
     * Verifies {@code signature} against the file it belongs to.
     *
     * <ul>
     *   <li>{@link Status#VALID} — the signature and the signed bytes verify,
     *       and they cover the whole file</li>
     *   <li>{@link Status#VALID_PARTIAL_COVERAGE} — the signature is intact but
     *       does not cover the whole file</li>
     *   <li>{@link Status#MODIFIED} — it does not match: the file was altered</li>
     *   <li>{@link Status#UNKNOWN} — it could not be checked</li>
     * </ul>
     *
     * @param signature the signature to check
     * @param file      the whole PDF file
     */
    public static Result verify(SignatureDictionary signature, byte[] file) {
        if (signature == null || file == null)
            return new Result(Status.UNKNOWN, "no signature or no file", List.of(), false);
        long[] range = signature.byteRange();
        if (range.length == 0)
            return new Result(Status.UNKNOWN, "the signature has no usable /ByteRange",
                    List.of(), false);
        byte[] cms = signature.contents();
        if (cms.length == 0)
            return new Result(Status.UNKNOWN, "the signature has no /Contents",
                    List.of(), false);

        byte[] signed;
        try {
            signed = concatByteRanges(file, range);
        } catch (IllegalArgumentException e) {
            return new Result(Status.UNKNOWN,
                    "the /ByteRange does not fit the file: " + e.getMessage(),
                    parseCertificates(cms), false);
        }
        // Some signers emit BER: if the strict DER parse fails, the blob is
        // normalised to DER and read again. When neither parses, only the
        // embedded digest can be checked.
        SignedData signedData;
        // The strict parse goes first, so a DER blob is read exactly as it is; normalising is
        // tried only when that fails.
        try {
            signedData = SignedData.parse(cms);
        } catch (RuntimeException e) {
            try {
                signedData = SignedData.parse(DerNormalizer.normalize(cms));
            } catch (RuntimeException e2) {
                signedData = null;
            }
        }

        Result result = signedData != null
                ? verifyCms(signedData, signed, signature)
                : verifyLegacy(cms, signed, signature);
        // Whole-file coverage is looked at only once the signature itself has verified; every
        // other status passes through unchanged.
        if (result.status() == Status.VALID && !signature.coversWholeFile(file)) {
            return new Result(Status.VALID_PARTIAL_COVERAGE,
                    "the digest matches, but the signature does not cover "
                            + "the whole file; the signer's signature verifies "
                            + "with its certificate's key",
                    result.certificates(), result.valid());
        }
        // verifyCms leaves the message empty on success, so the full message is written here.
        if (result.status() == Status.VALID) {
            return new Result(Status.VALID,
                    "the digest matches and covers the whole file; "
                            + "the signer's signature verifies with its "
                            + "certificate's key",
                    result.certificates(), result.valid());
        }
        return result;
    }

    /**
     * Checks a parsed CMS signature: the timestamp imprint or the
     * encapsulated SHA-1 digest where present, the signed message digest,
     * and the signature value against the signer's certificate key.
     */
    private static Result verifyCms(SignedData signedData, byte[] signed, SignatureDictionary signature) {
        // Looked up before the list is built, so the signer's certificate comes first.
        X509Certificate signer = signedData.findSignerCertificate();
        // The signer's certificate first, then the rest of the blob's
        // certificates in order.
        List<X509Certificate> certificates = new ArrayList<>();
        if (signer != null) {
            certificates.add(signer);
        }
        for (X509Certificate cert : signedData.certificates) {
            // Certificate equality compares encodings, so the signer's certificate is not listed
            // twice.
            if (!certificates.contains(cert)) {
                certificates.add(cert);
            }
        }

        // A signed contentType attribute must name the encapsulated content type.
        if (signedData.contentTypeMismatch) {
            return new Result(Status.UNKNOWN,
                    "the signed contentType attribute does not match the content",
                    certificates, false);
        }
        // For a timestamp token or an adbe.pkcs7.sha1 blob, the message digest is taken over the
        // encapsulated content (the TSTInfo or the SHA-1 digest), not over the file bytes. For a
        // detached signature it is taken over the /ByteRange bytes.
        byte[] signedContent = signedData.encapContent != null
                ? signedData.encapContent : signed;

        // An RFC 3161 timestamp token: its TSTInfo imprint must match the
        // digest of the signed bytes.
        if ("1.2.840.113549.1.9.16.1.4".equals(signedData.contentType)) {
            // A timestamp token must encapsulate its TSTInfo; without it there is no imprint to
            // compare.
            if (signedData.encapContent == null) {
                return new Result(Status.UNKNOWN, "the timestamp token carries no TSTInfo",
                        certificates, false);
            }
            TimestampInfo tsti;
            try {
                tsti = TimestampInfo.parse(signedData.encapContent);
            } catch (RuntimeException e) {
                return new Result(Status.UNKNOWN, "the timestamp token's TSTInfo is malformed",
                        certificates, false);
            }
            String imprintAlgorithm = hashNameFromOid(tsti.hashAlgorithmOid());
            if (imprintAlgorithm == null) {
                return new Result(Status.UNKNOWN,
                        "unrecognised timestamp imprint algorithm "
                                + tsti.hashAlgorithmOid(), certificates, false);
            }
            byte[] imprint;
            try {
                imprint = MessageDigest.getInstance(imprintAlgorithm).digest(signed);
            } catch (NoSuchAlgorithmException e) {
                return new Result(Status.UNKNOWN, imprintAlgorithm + " is not available",
                        certificates, false);
            }
            if (!MessageDigest.isEqual(tsti.hashedMessage(), imprint)) {
                return new Result(Status.MODIFIED,
                        "the document has been altered since it was timestamped",
                        certificates, false);
            }
            // Otherwise go on: the token's own signature is checked like any other.
        } else if (signedData.encapContent != null) {
            // Encapsulated content outside a timestamp token is only accepted
            // for adbe.pkcs7.sha1, where it is the SHA-1 digest of the signed bytes.
            String subFilter = new String(signature.subFilter().toBytes(), StandardCharsets.ISO_8859_1);
            // Any other subfilter declares a detached signature, so encapsulated content is
            // refused.
            if (!"adbe.pkcs7.sha1".equals(subFilter)) {
                return new Result(Status.UNKNOWN,
                        "the signature is declared detached (" + subFilter
                                + ") but carries encapsulated content, so it is malformed",
                        certificates, false);
            }
            boolean matches;
            try {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(signed);
                matches = MessageDigest.isEqual(signedData.encapContent, digest);
            } catch (NoSuchAlgorithmException e) {
                return new Result(Status.UNKNOWN, "SHA-1 is not available", certificates, false);
            }
            if (!matches) {
                return new Result(Status.MODIFIED,
                        "the document has been altered since it was signed", certificates, false);
            }
        }

        String algorithm = hashNameFromOid(signedData.digestOid);
        if (algorithm == null) {
            return new Result(Status.UNKNOWN,
                    "unrecognised digest algorithm " + signedData.digestOid, certificates, false);
        }
        // With signed attributes, their message digest must match the digest
        // of the signed content.
        if (signedData.signedAttributes != null) {
            // Signed attributes without a message digest give nothing that ties the content to the
            // signature.
            if (signedData.messageDigest == null) {
                return new Result(Status.UNKNOWN,
                        "no message digest found in the CMS blob (subfilter " + signature.subFilter() + ")",
                        certificates, false);
            }
            byte[] actual;
            try {
                actual = MessageDigest.getInstance(algorithm).digest(signedContent);
            } catch (NoSuchAlgorithmException e) {
                return new Result(Status.UNKNOWN, algorithm + " is not available", certificates, false);
            }
            if (!MessageDigest.isEqual(signedData.messageDigest, actual)) {
                String detail = signedData.encapContent == null
                        ? "the document has been altered since it was signed"
                        : "the signed content does not match the digest the signer signed";
                return new Result(Status.MODIFIED, detail, certificates, false);
            }
        }
        // The signature value must verify with the signer's certificate key.
        if (signer == null) {
            return new Result(Status.UNKNOWN,
                    "the digest matches, but the signer's certificate is not in the signature, "
                            + "so the signature could not be checked", certificates, false);
        }
        // A bare key OID such as rsaEncryption takes its hash from the digest algorithm. With
        // digestOid 2.16.840.1.101.3.4.2.1 and rsaEncryption, this gives "SHA256withRSA".
        String sigAlgorithm = signatureNameFromOid(signedData.signatureOid, algorithm);
        if (sigAlgorithm == null) {
            return new Result(Status.UNKNOWN,
                    "the digest matches, but the signature algorithm "
                            + signedData.signatureOid + " is not one this can check",
                    certificates, false);
        }
        Signature sig;
        try {
            sig = Signature.getInstance(sigAlgorithm);
            // The PSS hash, mask generation function and salt length come only from the encoded
            // parameters, so they are set before initVerify.
            if (signedData.signatureParams != null && "RSASSA-PSS".equals(sigAlgorithm)) {
                AlgorithmParameters params = AlgorithmParameters.getInstance("RSASSA-PSS");
                params.init(signedData.signatureParams);
                sig.setParameter(params.getParameterSpec(PSSParameterSpec.class));
            }
            sig.initVerify(signer.getPublicKey());
        } catch (GeneralSecurityException | IOException | RuntimeException e) {
            return new Result(Status.UNKNOWN,
                    "the digest matches, but " + sigAlgorithm
                            + " could not be checked here: " + e.getMessage(), certificates, false);
        }
        boolean ok;
        try {
            // With signed attributes, the signature covers their retagged encoding, and the
            // content is tied in only through the messageDigest check above. Without them, the
            // signature covers the content bytes directly.
            sig.update(signedData.signedAttributes != null
                    ? signedData.signedAttributes : signedContent);
            ok = sig.verify(signedData.signatureValue);
        } catch (GeneralSecurityException | RuntimeException e) {
            // A malformed signature value counts the same as one that does not match.
            ok = false;
        }
        if (!ok) {
            return new Result(Status.MODIFIED,
                    "the signature does not verify with the signer's certificate: "
                            + "the signed data was altered, or it was not made with that certificate's key",
                    certificates, false);
        }
        return new Result(Status.VALID, "", certificates, true);
    }

    /**
     * For a blob that cannot be parsed: the message digest is found by
     * scanning and its algorithm guessed from its length. A match is still
     * reported unknown, since the signature value cannot be checked.
     */
    private static Result verifyLegacy(byte[] cms, byte[] signed, SignatureDictionary signature) {
        List<X509Certificate> certificates = parseCertificates(cms);
        // An RFC 3161 timestamp token carries its own digest imprint, but it
        // could not be read to tell whether it still locks these bytes.
        if (new String(signature.subFilter().toBytes(), StandardCharsets.ISO_8859_1).contains("RFC3161")) {
            return new Result(Status.UNKNOWN, "the timestamp token could not be read", certificates, false);
        }
        byte[] digest = findMessageDigest(cms);
        if (digest == null) {
            return new Result(Status.UNKNOWN,
                    "no message digest found in the CMS blob (subfilter " + signature.subFilter() + ")",
                    certificates, false);
        }
        // Each supported hash has its own length, so 32 bytes is taken as SHA-256 and 20 bytes as
        // SHA-1.
        String algorithm = hashNameFromLength(digest.length);
        if (algorithm == null) {
            return new Result(Status.UNKNOWN,
                    "unrecognised digest length " + digest.length + " bytes", certificates, false);
        }
        byte[] actual;
        try {
            actual = MessageDigest.getInstance(algorithm).digest(signed);
        } catch (NoSuchAlgorithmException e) {
            return new Result(Status.UNKNOWN, algorithm + " is not available", certificates, false);
        }
        if (!MessageDigest.isEqual(digest, actual)) {
            return new Result(Status.MODIFIED,
                    "the document has been altered since it was signed", certificates, false);
        }
        // Even a matching digest stays UNKNOWN here, because without a parse the signer and the
        // signature value are never checked.
        return new Result(Status.UNKNOWN,
                "the digest matches, but the signature could not be read, so it could not"
                        + " be checked", certificates, false);
    }

    /**
     * The parts of a CMS {@code SignedData} (first signer only) that the
     * checks need.
     */
    static final class SignedData {

        /**
         * Parses a DER CMS {@code ContentInfo} wrapping a {@code SignedData}.
         */
        static SignedData parse(byte[] cms) {
            SignedData data = new SignedData();
            DerReader contentInfo = new DerReader(cms).expectTag(0x30);
            if (!"1.2.840.113549.1.7.2".equals(contentInfo.readOid())) {
                throw new IllegalStateException("not a SignedData");
            }
            DerReader signedData = contentInfo.expectTag(0xA0).expectTag(0x30);
            signedData.skipElement(); // version
            signedData.expectTag(0x31); // digestAlgorithms

            // encapContentInfo
            DerReader encapContentInfo = signedData.expectTag(0x30);
            data.contentType = encapContentInfo.readOid();
            if (encapContentInfo.hasMore()) {
                // eContent is an OCTET STRING under explicit [0]; it is absent for a detached
                // signature.
                data.encapContent = encapContentInfo.expectTag(0xA0).readTaggedBytes(0x04);
            }
            // certificates [0] and crls [1] are both optional and, when present, come in this
            // order before signerInfos.
            if (signedData.hasMore() && signedData.peekByte() == 0xA0) {
                data.addCertificates(signedData.expectTag(0xA0));
            }
            if (signedData.hasMore() && signedData.peekByte() == 0xA1) {
                signedData.skipElement(); // crls
            }

            // signerInfos SET, only the first signer.
            DerReader signerInfo = signedData.expectTag(0x31).expectTag(0x30);
            signerInfo.skipElement(); // version
            // sid
            if (signerInfo.peekByte() == 0x30) {
                DerReader iasn = signerInfo.expectTag(0x30);
                data.issuer = new X500Principal(iasn.readRawElement());
                data.serialNumber = iasn.readInteger();
            } else {
                data.subjectKeyId = signerInfo.readTaggedBytes(0x80);
            }
            data.digestOid = signerInfo.expectTag(0x30).readOid();
            if (signerInfo.peekByte() == 0xA0) {
                byte[] retagged = signerInfo.readRawElement();
                // The SignerInfo stores signedAttrs under the implicit [0] tag 0xA0. With the tag
                // left as it is, every signature with signed attributes would fail to verify. The
                // retagged bytes kept in signedAttributes are exactly what sig.update receives
                // later.
                retagged[0] = 0x31; // the signature covers the universal SET form
                data.signedAttributes = retagged;
                data.addSignedAttributes(new DerReader(retagged).expectTag(0x31));
            }
            DerReader algorithm = signerInfo.expectTag(0x30);
            data.signatureOid = algorithm.readOid();
            // The parameters are kept as raw DER and are used only for RSASSA-PSS.
            if (algorithm.hasMore()) {
                data.signatureParams = algorithm.readRawElement();
            }
            data.signatureValue = signerInfo.readTaggedBytes(0x04);
            return data;
        }

        final List<X509Certificate> certificates = new ArrayList<>();
        String contentType;
        byte[] encapContent;       // the encapsulated content, if any
        X500Principal issuer;
        BigInteger serialNumber;
        byte[] subjectKeyId;
        String digestOid;
        byte[] signedAttributes;   // the content the signature covers
        byte[] messageDigest;      // when there are signed attributes
        String signatureOid;
        byte[] signatureParams;    // the signatureAlgorithm parameters, if any
        byte[] signatureValue;
        // Set when a signed contentType attribute differs from the
        // encapsulated content type.
        boolean contentTypeMismatch;

        private SignedData() {
        }

        private void addCertificates(DerReader holder) {
            CertificateFactory factory;
            try {
                factory = CertificateFactory.getInstance("X.509");
            } catch (CertificateException e) {
                // Without an X.509 factory no certificate is added, so the signer lookup finds
                // nothing and the check ends UNKNOWN.
                return;
            }
            while (holder.hasMore()) {
                byte[] certificate = holder.readRawElement();
                // The other CertificateChoices alternatives are context-tagged (0xA0 and up) and
                // are not X.509 certificates.
                if ((certificate[0] & 0xFF) != 0x30) {
                    continue; // other choice alternatives are not certificates
                }
                try {
                    if (factory.generateCertificate(
                            new ByteArrayInputStream(certificate)) instanceof X509Certificate cert
                            && !certificates.contains(cert)) {
                        certificates.add(cert);
                    }
                } catch (CertificateException ignored) {
                    // not valid, skip
                }
            }
        }

        private void addSignedAttributes(DerReader attributes) {
            while (attributes.hasMore()) {
                DerReader attribute = attributes.expectTag(0x30);
                String oid = attribute.readOid();
                DerReader values = attribute.expectTag(0x31);
                if ("1.2.840.113549.1.9.4".equals(oid)) { // message digest
                    messageDigest = values.readTaggedBytes(0x04);
                } else if ("1.2.840.113549.1.9.3".equals(oid)) { // content type
                    // This relies on contentType having been read from encapContentInfo before the
                    // signer infos; parse keeps that order.
                    contentTypeMismatch = !values.readOid().equals(contentType);
                }
            }
        }

        /**
         * The certificate matching the signer identifier: by issuer and
         * serial number, or else by subject key identifier; {@code null} if
         * none matches.
         */
        X509Certificate findSignerCertificate() {
            for (X509Certificate certificate : certificates) {
                // parse sets either issuer with serialNumber, or subjectKeyId, so a non-null
                // serial number decides which kind of match is used.
                if (serialNumber != null) {
                    if (serialNumber.equals(certificate.getSerialNumber())
                            && issuer.equals(certificate.getIssuerX500Principal())) {
                        return certificate;
                    }
                } else if (subjectKeyId != null
                        && Arrays.equals(subjectKeyId, subjectKeyIdentifier(certificate))) {
                    return certificate;
                }
            }
            return null;
        }

        private static byte[] subjectKeyIdentifier(X509Certificate certificate) {
            byte[] ext = certificate.getExtensionValue("2.5.29.14");
            if (ext == null) {
                return null;
            }
            try {
                // The extension value is itself an OCTET STRING holding an octet
                // string.
                return new DerReader(new DerReader(ext).readTaggedBytes(0x04)).readTaggedBytes(0x04);
            } catch (RuntimeException e) {
                return null;
            }
        }
    }

    /**
     * Normalises a BER {@code CMS/PKCS#7} blob to the DER {@link DerReader}
     * reads: indefinite lengths become definite, constructed OCTET STRINGs
     * are flattened, and elements are re-encoded only when they changed.
     */
    static final class DerNormalizer {

        private final byte[] data;
        private int pos;

        private DerNormalizer(byte[] data) {
            this.data = data;
        }

        static byte[] normalize(byte[] ber) {
            DerNormalizer n = new DerNormalizer(ber);
            ByteArrayOutputStream out = new ByteArrayOutputStream(ber.length);
            n.convertElement(out, ber.length, 0);
            return out.toByteArray();
        }

        /** Writes one normalized element, {@code true} for an end-of-contents. */
        private boolean convertElement(ByteArrayOutputStream out, int limit, int depth) {
            // Bounds the recursion, so a blob of deeply nested elements cannot exhaust the stack.
            if (depth > 32) {
                throw new IllegalStateException("nested too deeply");
            }
            int elementStart = pos;
            int start = pos;
            int first = readByte(limit);
            if ((first & 0x1F) == 0x1F) { // multi-byte tag
                while ((readByte(limit) & 0x80) != 0) {
                    // continuation byte
                }
            }
            int lengthStart = pos;
            int firstLengthByte = readByte(limit);
            // Two zero bytes close an indefinite-length element. Returning true ends the caller's
            // child loop; inside a definite length it is rejected.
            if (first == 0 && firstLengthByte == 0) { // end-of-contents
                return true;
            }
            boolean constructed = (first & 0x20) != 0;
            ByteArrayOutputStream childBytes = new ByteArrayOutputStream();
            boolean changed;

            // A length byte of 0x80 on its own marks an indefinite length, which is allowed only
            // on constructed elements.
            if (firstLengthByte == 0x80) { // indefinite
                if (!constructed) {
                    throw new IllegalStateException("indefinite length on a primitive element");
                }
                // Indefinite is always rewritten since the length is recomputed.
                while (!convertElement(childBytes, limit, depth + 1)) {
                    // children up to the end-of-contents
                }
                changed = true;
            } else { // definite
                int length = readLength(firstLengthByte, limit);
                int childLimit = pos + length;
                if (!constructed) {
                    childBytes.write(data, pos, length);
                    pos = childLimit;
                    changed = false;
                } else {
                    // A constructed element is rewritten when the normalized
                    // children differ from its original content bytes.
                    int contentStart = pos;
                    while (pos < childLimit) {
                        if (convertElement(childBytes, childLimit, depth + 1)) {
                            throw new IllegalStateException("end-of-contents inside a definite length");
                        }
                    }
                    // The size comparison is cheap and settles most changes before the bytes are
                    // compared. When nothing changed, the original encoding is copied byte for
                    // byte, so DER input comes out identical.
                    changed = childBytes.size() != childLimit - contentStart
                            || !Arrays.equals(childBytes.toByteArray(),
                                    Arrays.copyOfRange(data, contentStart, childLimit));
                }
            }

            // 0x24 is a constructed OCTET STRING (0x04 with the constructed bit 0x20). Its
            // children were normalised first, so nested constructed segments are already primitive
            // 0x04 and flattenOctetStrings sees only primitive ones.
            if (first == 0x24) {
                // A constructed OCTET STRING becomes a single primitive one.
                byte[] flat = flattenOctetStrings(childBytes.toByteArray());
                out.write(0x04);
                writeLength(out, flat.length);
                out.write(flat, 0, flat.length);
            } else if (!changed) {
                // Unchanged: copy the original bytes.
                out.write(data, elementStart, pos - elementStart);
            } else {
                // lengthStart - start spans the tag bytes, which are copied unchanged; only the
                // length and the contents are rewritten.
                out.write(data, start, lengthStart - start);
                writeLength(out, childBytes.size());
                out.write(childBytes.toByteArray(), 0, childBytes.size());
            }
            return false;
        }

        /** The concatenated contents of a constructed octet string's segments. */
        private static byte[] flattenOctetStrings(byte[] encoded) {
            ByteArrayOutputStream flat = new ByteArrayOutputStream(encoded.length);
            DerReader r = new DerReader(encoded);
            while (r.hasMore()) {
                flat.writeBytes(r.readTaggedBytes(0x04));
            }
            return flat.toByteArray();
        }

        private int readLength(int firstByte, int limit) {
            int length;
            if (firstByte < 0x80) {
                length = firstByte;
            } else {
                int count = firstByte & 0x7F;
                if (count > 4) {
                    throw new IllegalStateException("length too large");
                }
                length = 0;
                for (int i = 0; i < count; i++) {
                    length = (length << 8) | readByte(limit);
                }
            }
            // This also catches a four-byte length with the top bit set, which wraps to a negative
            // int. For example, 84 80 00 00 00 gives a negative length and is rejected.
            if (length < 0 || length > limit - pos) {
                throw new IllegalStateException("element runs past the end of its container");
            }
            return length;
        }

        private int readByte(int limit) {
            if (pos >= limit) {
                throw new IllegalStateException("truncated");
            }
            return data[pos++] & 0xFF;
        }

        /**
         * Writes the shortest definite length, as DER requires. For example, 300 (0x12C) becomes
         * 82 01 2C, and 127 stays the single byte 7F.
         */
        private static void writeLength(ByteArrayOutputStream out, int length) {
            if (length < 0x80) {
                out.write(length);
            } else if (length < 0x100) {
                out.write(0x81);
                out.write(length);
            } else if (length < 0x10000) {
                out.write(0x82);
                out.write(length >> 8);
                out.write(length);
            } else if (length < 0x1000000) {
                out.write(0x83);
                out.write(length >> 16);
                out.write(length >> 8);
                out.write(length);
            } else {
                out.write(0x84);
                out.write(length >>> 24);
                out.write(length >> 16);
                out.write(length >> 8);
                out.write(length);
            }
        }
    }

    /**
     * The two fields a timestamp is judged by in its {@code TSTInfo}: the
     * digest the timestamp authority imprinted and the algorithm that was
     * used.
     */
    record TimestampInfo(String hashAlgorithmOid, byte[] hashedMessage) {

        /**
         * A {@code TSTInfo} starts {@code SEQUENCE { INTEGER version,
         * OID policy, MessageImprint, ... }}; only the message imprint is read.
         */
        static TimestampInfo parse(byte[] tstInfo) {
            DerReader outer = new DerReader(tstInfo).expectTag(0x30);
            outer.skipElement(); // version
            outer.skipElement(); // policy
            DerReader imprint = outer.expectTag(0x30);
            // A MessageImprint is an AlgorithmIdentifier SEQUENCE followed by the hashedMessage
            // OCTET STRING; the algorithm parameters are not read.
            String oid = imprint.expectTag(0x30).readOid();
            return new TimestampInfo(oid, imprint.readTaggedBytes(0x04));
        }
    }

    /**
     * Maps a digest algorithm OID to its {@link MessageDigest} name,
     * {@code null} if it is not supported.
     */
    private static String hashNameFromOid(String oid) {
        return switch (oid) {
            case "1.3.14.3.2.26" -> "SHA-1";
            case "2.16.840.1.101.3.4.2.4" -> "SHA-224";
            case "2.16.840.1.101.3.4.2.1" -> "SHA-256";
            case "2.16.840.1.101.3.4.2.2" -> "SHA-384";
            case "2.16.840.1.101.3.4.2.3" -> "SHA-512";
            default -> null;
        };
    }

    /**
     * Maps the signature algorithm OID to a standard {@link Signature}
     * algorithm name, {@code null} for anything outside the supported
     * cases. A bare key algorithm OID is combined with the digest
     * algorithm, following the {@code [hash "with" algorithm]} naming
     * convention.
     */
    private static String signatureNameFromOid(String oid, String digest) {
        // For example, "SHA-384" becomes "SHA384", so it fits names such as "SHA384withECDSA".
        String hash = digest.replace("-", ""); // SHA-256 -> SHA256
        return switch (oid) {
            case "1.2.840.113549.1.1.1" -> hash + "withRSA";
            case "1.2.840.113549.1.1.5" -> "SHA1withRSA";
            case "1.2.840.113549.1.1.14" -> "SHA224withRSA";
            case "1.2.840.113549.1.1.11" -> "SHA256withRSA";
            case "1.2.840.113549.1.1.12" -> "SHA384withRSA";
            case "1.2.840.113549.1.1.13" -> "SHA512withRSA";
            case "1.2.840.113549.1.1.10" -> "RSASSA-PSS";
            case "1.2.840.10045.2.1" -> hash + "withECDSA";
            case "1.2.840.10045.4.1" -> "SHA1withECDSA";
            case "1.2.840.10045.4.3.1" -> "SHA224withECDSA";
            case "1.2.840.10045.4.3.2" -> "SHA256withECDSA";
            case "1.2.840.10045.4.3.3" -> "SHA384withECDSA";
            case "1.2.840.10045.4.3.4" -> "SHA512withECDSA";
            case "1.2.840.10040.4.1" -> hash + "withDSA";
            case "1.2.840.10040.4.3" -> "SHA1withDSA";
            case "2.16.840.1.101.3.4.3.1" -> "SHA224withDSA";
            case "2.16.840.1.101.3.4.3.2" -> "SHA256withDSA";
            case "1.3.101.112" -> "Ed25519";
            case "1.3.101.113" -> "Ed448";
            default -> null;
        };
    }

    /**
     * The bytes the {@code /ByteRange} covers, in order.
     */
    private static byte[] concatByteRanges(byte[] file, long[] range) {
        int total = 0;
        for (int i = 0; i < range.length; i += 2) {
            long offset = range[i];
            long length = range[i + 1];
            // Every pair is checked against the file before anything is allocated. The sum lets
            // the copy below fill a single array.
            if (offset < 0 || length < 0 || offset + length > file.length) {
                throw new IllegalArgumentException("range " + offset + "+" + length);
            }
            total = Math.addExact(total, (int) length);
        }
        byte[] signed = new byte[total];
        int pos = 0;
        for (int i = 0; i < range.length; i += 2) {
            // Pairs are concatenated in /ByteRange order, which is the order the digest was
            // computed in.
            System.arraycopy(file, (int) range[i], signed, pos, (int) range[i + 1]);
            pos += (int) range[i + 1];
        }
        return signed;
    }

    /** The hash a bare digest length belongs to, for blobs that could not be parsed. */
    private static String hashNameFromLength(int length) {
        return switch (length) {
            case 20 -> "SHA-1";
            case 28 -> "SHA-224";
            case 32 -> "SHA-256";
            case 48 -> "SHA-384";
            case 64 -> "SHA-512";
            default -> null;
        };
    }

    /**
     * Finds certificates embedded in the CMS blob (best effort, no DER
     * parsing is done: every {@code SEQUENCE} with a two-byte length is
     * tried). Whatever does not parse as a certificate is discarded.
     */
    private static List<X509Certificate> parseCertificates(byte[] cms) {
        List<X509Certificate> certificates = new ArrayList<>();
        CertificateFactory factory;
        try {
            factory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            return certificates;
        }
        // Only SEQUENCEs with a two-byte length (30 82 hi lo) are tried. For example, 30 82 03 1A
        // gives 794 content bytes, so the candidate ends at i + 798. The bound keeps all four
        // header bytes readable.
        for (int i = 0; i + 4 < cms.length; i++) {
            if ((cms[i] & 0xFF) != 0x30 || (cms[i + 1] & 0xFF) != 0x82) {
                continue;
            }
            int length = ((cms[i + 2] & 0xFF) << 8) | (cms[i + 3] & 0xFF);
            int end = i + 4 + length;
            if (length <= 0 || end > cms.length) {
                continue;
            }
            try {
                if (factory.generateCertificate(
                        new ByteArrayInputStream(cms, i, end - i)) instanceof X509Certificate certificate
                        && !certificates.contains(certificate)) {
                    certificates.add(certificate);
                }
            } catch (CertificateException ignored) {
                // not a certificate, skip it
            }
        }
        return certificates;
    }

    /**
     * The digest the signer signed: the OCTET STRING of the message-digest
     * signed attribute, found by scanning for its OID (short-form lengths
     * only).
     */
    private static byte[] findMessageDigest(byte[] cms) {
        // Registered OID 1.2.840.113549.1.9.4 (message-digest)
        byte[] oid = {6, 9, 42, -122, 72, -122, -9, 13, 1, 9, 4};
        // Keeps matchesAt within the array and leaves at least one byte after the OID.
        for (int i = 0; i + oid.length < cms.length; i++) {
            if (!matchesAt(cms, i, oid)) {
                continue;
            }
            int pos = i + oid.length;
            if (pos + 4 >= cms.length || (cms[pos] & 0xFF) != 0x31) { // SET OF values
                continue;
            }
            // Skips the SET tag and a one-byte length. A long-form SET length would shift the
            // position, so the OCTET STRING check that follows fails.
            pos += 2;
            if (pos + 2 >= cms.length || (cms[pos] & 0xFF) != 0x04) { // the digest
                continue;
            }
            // Only a short-form length is read, at most 127 bytes; a 64-byte SHA-512 digest fits.
            int length = cms[pos + 1] & 0xFF;
            int start = pos + 2;
            if (length > 0 && start + length <= cms.length) {
                return Arrays.copyOfRange(cms, start, start + length);
            }
        }
        return null;
    }

    private static boolean matchesAt(byte[] data, int offset, byte[] pattern) {
        for (int i = 0; i < pattern.length; i++) {
            if (data[offset + i] != pattern[i]) {
                return false;
            }
        }
        return true;
    }
}
