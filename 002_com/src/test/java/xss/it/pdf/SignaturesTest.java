/*
 * Builds a signed one-page PDF entirely inside the test, then checks that the library reads the
 * signature's fields and certificate, reports it valid, and reports a one-byte edit as modified.
 * The DER helpers build bytes bottom-up: certificate() self-signs a key pair, and cms() wraps a
 * detached SignedData around a given byte array. signedPdf() writes the file with a placeholder
 * /ByteRange and a zero-filled /Contents, patches the range with real offsets, hashes every byte
 * outside the /Contents hex string, and writes the hex CMS into the placeholder. The range lies
 * inside the hashed bytes, so it must be patched before cms() runs.
 */
package xss.it.pdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;

import xss.it.pdf.exceptions.PdfLicenseException;
import xss.it.pdf.form.PdfSignature;

/**
 * Reading and verifying signatures (R23): the test signs a PDF itself with the JDK's RSA and
 * SHA-256, writing the certificate and the detached CMS signature in DER by hand.
 */
class SignaturesTest {
    /**
     * Room in bytes for the CMS blob; the /Contents placeholder holds twice this many hex digits.
     */
    private static final int CONTENTS_BYTES = 4096;

    // ── DER ─────────────────────────────────────────────────────────

    private static byte[] der(int tag, byte[]... parts) {
        // Concatenates the parts into the content, then prefixes the tag and a DER length.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            body.writeBytes(part);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int length = body.size();
        // Short form for lengths under 128; otherwise 0x80 plus the count of length bytes. For
        // example, 300 becomes 0x82 0x01 0x2C.
        if (length < 128) {
            out.write(length);
        } else {
            byte[] bytes = BigInteger.valueOf(length).toByteArray();
            // BigInteger adds a leading zero byte when the top bit is set: 200 gives {0x00, 0xC8},
            // which is written as 0x81 0xC8.
            int skip = bytes[0] == 0 ? 1 : 0;
            out.write(0x80 | (bytes.length - skip));
            out.write(bytes, skip, bytes.length - skip);
        }
        out.writeBytes(body.toByteArray());
        return out.toByteArray();
    }

    /**
     * Constructed SEQUENCE (0x30); set() below uses SET (0x31).
     */
    private static byte[] sequence(byte[]... parts) {
        return der(0x30, parts);
    }

    private static byte[] set(byte[]... parts) {
        return der(0x31, parts);
    }

    private static byte[] oid(String dotted) {
        String[] arcs = dotted.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The first two arcs share one byte as 40 × first + second; for "2.16..." that is 96.
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long arc = Long.parseLong(arcs[i]);
            // OR-ing with 1 makes arc 0 give shift 0, so it still emits one byte.
            int shift = 63 - Long.numberOfLeadingZeros(arc | 1);
            // Base-128 with the continuation bit on every byte but the last: 840 has its top bit
            // at 9, so it becomes 0x86 then 0x48.
            for (int s = shift / 7 * 7; s > 0; s -= 7) {
                out.write((int) (0x80 | (arc >> s) & 0x7f));
            }
            out.write((int) (arc & 0x7f));
        }
        return der(0x06, out.toByteArray());
    }

    /**
     * toByteArray gives minimal two's-complement content, so 7 encodes as 02 01 07.
     */
    private static byte[] integer(long value) {
        return der(0x02, BigInteger.valueOf(value).toByteArray());
    }

    private static final String SHA256 = "2.16.840.1.101.3.4.2.1";
    private static final String SHA256_RSA = "1.2.840.113549.1.1.11";

    /**
     * AlgorithmIdentifier whose parameters are DER NULL (05 00).
     */
    private static byte[] algorithm(String oid) {
        return sequence(oid(oid), new byte[] {0x05, 0x00});
    }

    private static byte[] name(String commonName) {
        // A one-entry Name whose single attribute value is a UTF8String (tag 0x0C).
        return sequence(set(sequence(oid("2.5.4.3"), der(0x0C, commonName.getBytes(StandardCharsets.UTF_8)))));
    }

    private static byte[] sign(KeyPair keys, byte[] data) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(data);
        return signer.sign();
    }

    /** A self-signed version 1 certificate. */
    private static byte[] certificate(KeyPair keys) throws Exception {
        // Without a [0] version field the certificate is version 1. Issuer and subject are the
        // same name, UTCTime (0x17) bounds the validity, and getEncoded supplies the
        // SubjectPublicKeyInfo.
        byte[] tbs = sequence(integer(7), algorithm(SHA256_RSA), name("Test Signer"),
            sequence(der(0x17, "240101000000Z".getBytes(StandardCharsets.US_ASCII)),
                der(0x17, "340101000000Z".getBytes(StandardCharsets.US_ASCII))),
            name("Test Signer"), keys.getPublic().getEncoded());
        byte[] signature = sign(keys, tbs);
        // The extra leading zero byte is the BIT STRING's unused-bits count.
        byte[] bits = new byte[signature.length + 1];
        System.arraycopy(signature, 0, bits, 1, signature.length);
        return sequence(tbs, algorithm(SHA256_RSA), der(0x03, bits));
    }

    /** A detached CMS SignedData over {@code content}, with content type and digest attributes. */
    private static byte[] cms(KeyPair keys, byte[] certificate, byte[] content) throws Exception {
        // The content passed in is the PDF's covered bytes, so this digest is what the reader must
        // recompute.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(content);
        byte[][] attributes = {
            sequence(oid("1.2.840.113549.1.9.3"), set(oid("1.2.840.113549.1.7.1"))),
            sequence(oid("1.2.840.113549.1.9.4"), set(der(0x04, digest)))};
        byte[] signedAttributes = set(attributes);
        // The signature is taken over the attributes encoded with the SET tag.
        byte[] signature = sign(keys, signedAttributes);
        // The tag is then switched to [0] for embedding in the SignerInfo; sign() has already
        // consumed the bytes, so the signature stays valid.
        signedAttributes[0] = (byte) 0xA0;
        // SignerInfo version 1 names its signer by issuer and serial 7, which match the
        // certificate so a verifier can pair them.
        byte[] signerInfo = sequence(integer(1), sequence(name("Test Signer"), integer(7)), algorithm(SHA256),
            signedAttributes, algorithm(SHA256_RSA), der(0x04, signature));
        // The encapsulated content carries only its type and no data, which makes the signature
        // detached. The certificate goes in the [0] certificates field.
        byte[] signedData = sequence(integer(1), set(algorithm(SHA256)), sequence(oid("1.2.840.113549.1.7.1")),
            der(0xA0, certificate), set(signerInfo));
        // ContentInfo with the signed-data type; the body sits under an explicit [0].
        return sequence(oid("1.2.840.113549.1.7.2"), der(0xA0, signedData));
    }

    // ── The signed file ─────────────────────────────────────────────

    private static byte[] signedPdf(KeyPair keys, byte[] certificate) throws Exception {
        // Objects 1 to 3 are reserved so that the signature value and the field take numbers 4 and
        // 5.
        TestPdf pdf = new TestPdf();
        int catalog = pdf.reserve();
        int tree = pdf.reserve();
        int page = pdf.reserve();
        // The ten-digit zero placeholders are as wide as the final values, so patching later
        // shifts no offsets.
        int value = pdf.add("<< /Type /Sig /Filter /Adobe.PPKLite /SubFilter /adbe.pkcs7.detached"
            + " /ByteRange [0 0000000000 0000000000 0000000000] /Contents <" + "0".repeat(CONTENTS_BYTES * 2) + ">"
            + " /Name (Test Signer) /Reason (Approval) /Location (Lab) /M (D:20240102030405Z) >>");
        int field = pdf.add("<< /FT /Sig /T (Signature1) /V " + value + " 0 R /Type /Annot /Subtype /Widget"
            + " /Rect [0 0 0 0] /F 132 /P " + page + " 0 R >>");
        pdf.set(page, "<< /Type /Page /Parent " + tree + " 0 R /MediaBox [0 0 200 200] /Annots [" + field + " 0 R] >>");
        pdf.set(tree, "<< /Type /Pages /Kids [" + page + " 0 R] /Count 1 >>");
        pdf.set(catalog, "<< /Type /Catalog /Pages " + tree + " 0 R /AcroForm << /Fields [" + field + " 0 R] /SigFlags 3 >> >>");
        byte[] file = pdf.build("/Root " + catalog + " 0 R");

        // ISO-8859-1 maps each byte to one char, so string indices equal byte offsets.
        String text = new String(file, StandardCharsets.ISO_8859_1);
        // Points at the '<' that opens the hex string.
        int contentsStart = text.indexOf("/Contents <") + "/Contents ".length();
        // One past the closing '>'; the delimiters fall outside both ranges.
        int contentsEnd = text.indexOf('>', contentsStart) + 1;
        // For example, start 1000, end 9194 (8192 digits plus two delimiters) and a 10000-byte
        // file give [0 0000001000 0000009194 0000000806].
        String range = String.format("[0 %010d %010d %010d]", contentsStart, contentsEnd, file.length - contentsEnd);
        int rangeAt = text.indexOf("[0 0000000000");
        System.arraycopy(range.getBytes(StandardCharsets.US_ASCII), 0, file, rangeAt, range.length());

        ByteArrayOutputStream covered = new ByteArrayOutputStream();
        covered.write(file, 0, contentsStart);
        covered.write(file, contentsEnd, file.length - contentsEnd);
        // The hex must fit in 2 × CONTENTS_BYTES digits; the unused digits after it stay '0'.
        byte[] hex = HexFormat.of().formatHex(cms(keys, certificate, covered.toByteArray()))
            .getBytes(StandardCharsets.US_ASCII);
        // Written just after '<' so the opening delimiter survives.
        System.arraycopy(hex, 0, file, contentsStart + 1, hex.length);
        return file;
    }

    @Test
    void readsAndVerifiesASignature() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        byte[] certificate = certificate(keys);
        // Parsed so it can be compared with what the library extracts.
        X509Certificate parsed = (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(certificate));
        byte[] file = signedPdf(keys, certificate);

        try (PdfDocument document = PdfDocument.load(file)) {
            List<PdfSignature> signatures = document.signatures();
            assertEquals(1, signatures.size());
            PdfSignature signature = signatures.get(0);
            assertEquals("Signature1", signature.fieldName());
            assertEquals("Test Signer", signature.signerName());
            assertEquals("Approval", signature.reason());
            assertEquals("Lab", signature.location());
            assertEquals(List.of(parsed), signature.certificates());
            PdfSignature.Check check = signature.check();
            // The check's text is the failure message, which shows why the status differs.
            assertEquals(PdfSignature.Status.VALID, check.status(), check.toString());
            assertTrue(check.signatureVerified());
            // Signing through this API is expected to be refused with PdfLicenseException.
            assertThrows(PdfLicenseException.class,
                () -> document.sign(keys.getPrivate(), List.of(parsed)));
        }

        // One changed byte inside the signed range breaks the digest.
        byte[] tampered = file.clone();
        // The +1 skips '(' to reach 'A'. /Reason follows /Contents in the dictionary, so this byte
        // lies in the second signed range.
        int at = new String(tampered, StandardCharsets.ISO_8859_1).indexOf("(Approval)") + 1;
        tampered[at] = 'a';
        try (PdfDocument document = PdfDocument.load(tampered)) {
            assertEquals(PdfSignature.Status.MODIFIED, document.signatures().get(0).check().status());
        }
    }
}
