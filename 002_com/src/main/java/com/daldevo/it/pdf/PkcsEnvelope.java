package com.daldevo.it.pdf;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PKCS#7 / CMS {@code EnvelopedData} structure, opened with a recipient's certificate and
 * private key. Content ciphers that are not supported are rejected only when the content is
 * decrypted.
 */
public final class PkcsEnvelope {

    /** One {@code RecipientInfo}: issuer and serial, then the wrapped content key. */
    record Recipient(byte[] issuer, BigInteger serial, byte[] encryptedKey) {}

    private final List<Recipient> recipients = new ArrayList<>();
    private String contentAlgorithm;
    private byte[] iv;
    private byte[] encryptedContent;

    public PkcsEnvelope(byte[] der) {
        // ContentInfo { contentType, [0] content }
        DerReader contentInfo = new DerReader(der).expectTag(0x30);
        String contentType = contentInfo.readOid();
        if (!"1.2.840.113549.1.7.3".equals(contentType))
            throw new IllegalStateException("not enveloped data: " + contentType);

        // EnvelopedData ::= SEQUENCE { version, recipients, encryptedContentInfo, ... }
        DerReader ed = contentInfo.expectTag(0xA0).expectTag(0x30);
        ed.skipElement();                       // version
        // The optional [0] originatorInfo is skipped when present.
        if (ed.peekByte() == 0xA0) ed.skipElement();

        for (DerReader ri = ed.expectTag(0x31); ri.hasMore();) {
            if (ri.peekByte() != 0x30) { ri.skipElement(); continue; } // other recipient kinds are skipped
            DerReader rid = ri.expectTag(0x30);
            rid.skipElement();                  // version
            DerReader ktri = rid.expectTag(0x30);
            // The issuer is kept as raw DER and must equal the certificate's encoded issuer byte
            // for byte.
            byte[] issuer = ktri.readRawElement();
            BigInteger serial = ktri.readInteger();
            rid.skipElement();                  // keyEncryptionAlgorithm
            recipients.add(new Recipient(issuer, serial, rid.readTaggedBytes(0x04)));
        }

        DerReader eci = ed.expectTag(0x30);
        eci.skipElement();                      // contentType
        DerReader algId = eci.expectTag(0x30);
        contentAlgorithm = algId.readOid();
        if (algId.hasMore()) {
            // The IV may come wrapped in a further SEQUENCE; accept both shapes.
            if (algId.peekByte() == 0x30) {
                DerReader params = algId.expectTag(0x30);
                params.skipElement();           // leading element before the IV
                this.iv = params.readTaggedBytes(0x04);
            } else {
                iv = algId.readTaggedBytes(0x04);
            }
        }
        // [0] EncryptedContent (primitive, IMPLICIT): the ciphertext octets.
        if (eci.hasMore()) encryptedContent = eci.expectTag(0x80).readRemaining();
    }

    /**
     * Opens the envelope with {@code cert}'s key, or returns {@code null} when no recipient
     * addresses that certificate.
     */
    public byte[] decrypt(X509Certificate cert, PrivateKey key) {
        // A recipient must match both serial and issuer bytes, and the first match is used. Having
        // no match returns null rather than throwing.
        byte[] issuer = cert.getIssuerX500Principal().getEncoded();
        BigInteger serial = cert.getSerialNumber();

        for (Recipient r : recipients) {
            if (!r.serial().equals(serial) || !Arrays.equals(r.issuer(), issuer)) continue;
            try {
                // The content key is unwrapped with RSA PKCS#1 v1.5 using the private key.
                Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                c.init(Cipher.DECRYPT_MODE, key);
                byte[] cek = c.doFinal(r.encryptedKey());
                return decryptContent(cek);
            } catch (IllegalStateException e) {
                // Our own capability statement (RC2, unknown ciphers) — keep it, do not relabel it "wrong key".
                throw e;
            } catch (Exception e) {
                // Any other failure, e.g. bad padding from a different key, is wrapped with its
                // cause.
                throw new IllegalStateException("recipient found but its key would not open it", e);
            }
        }
        return null;
    }

    private byte[] decryptContent(byte[] cek) throws Exception {
        if (encryptedContent == null)
            throw new IllegalStateException("envelope carries no content");
        String transform;
        String algorithm;
        switch (contentAlgorithm) {
            case "2.16.840.1.101.3.4.1.2", "2.16.840.1.101.3.4.1.22",
                 "2.16.840.1.101.3.4.1.42" -> {
                transform = "AES/CBC/PKCS5Padding";
                algorithm = "AES";
            }
            case "1.2.840.113549.3.7" -> {
                transform = "DESede/CBC/PKCS5Padding";
                algorithm = "DESede";
            }
            // This is thrown as IllegalStateException, so decrypt passes it on unchanged.
            case "1.2.840.113549.3.2" -> throw new IllegalStateException(
                    "RC2 content encryption is not supported; the JDK has no RC2 cipher and "
                            + "jux-pdf ships no RC2 of its own. Re-encrypt the document with AES.");
            default -> throw new IllegalStateException(
                    "unsupported content cipher " + contentAlgorithm);
        }
        Cipher c = Cipher.getInstance(transform);
        // The IV read by the constructor is required here. For AES, the length of the content key
        // decides the key size.
        c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(cek, algorithm), new IvParameterSpec(iv));
        return c.doFinal(encryptedContent);      // CBC: PKCS#5 padding, stripped for us
    }
}
