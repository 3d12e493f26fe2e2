package com.daldevo.it.pdf;

import java.util.Arrays;
import java.util.List;

/**
 * The document's file key and cipher, applied per object: strings and stream data of object
 * {@code num gen} are encrypted with a key derived from the file key and the object's number
 * (RC4 and AES-128), or with the file key itself (AES-256).
 *
 * <p>AES data carries a random 16-byte initialization vector in front and PKCS#5 padding.</p>
 */
public final class CryptParams {

    /** The cipher of strings and streams. */
    public enum CryptMethod { NONE, RC4, AES }

    private static final PdfKey TYPE_KEY = PdfKey.of("Type");
    private static final PdfKey XREF_TYPE = PdfKey.of("XRef");
    private static final PdfKey CRYPT_FILTER = PdfKey.of("Crypt");
    private static final PdfKey NAME_KEY = PdfKey.of("Name");
    private static final PdfKey IDENTITY = PdfKey.of("Identity");
    private static final byte[] AES_SALT = {0x73, 0x41, 0x6C, 0x54}; // "sAlT"

    private final CryptMethod method;
    private final byte[] key;

    public CryptParams(CryptMethod method, byte[] key) {
        this.method = method;
        this.key = key.clone();
    }

    public CryptMethod getMethod() { return method; }

    /**
     * The key for one object: MD5 of the file key, the low three bytes of the number and the
     * low two of the generation (plus "sAlT" for AES), cut to the file key length + 5 and at
     * most 16 bytes. A 32-byte AES file key is used as it is.
     */
    private byte[] objectKey(int num, int gen) {
        if (method == CryptMethod.AES && key.length == 32) {
            return key;
        }
        Md5Context md = CryptoUtil.newMd5Context();
        CryptoUtil.updateMd5(md, ByteSpan.of(key));
        CryptoUtil.updateMd5(md, ByteSpan.of(new byte[] {
                (byte) num, (byte) (num >> 8), (byte) (num >> 16), (byte) gen, (byte) (gen >> 8)}));
        if (method == CryptMethod.AES) {
            CryptoUtil.updateMd5(md, ByteSpan.of(AES_SALT));
        }
        byte[] hash = new byte[16];
        CryptoUtil.finishMd5(md, MutableByteSpan.wrap(hash));
        return Arrays.copyOf(hash, Math.min(key.length + 5, 16));
    }

    /** Encrypts {@code data} of object {@code num gen}; returns new bytes. */
    public byte[] encryptBytes(int num, int gen, byte[] data) {
        if (method == CryptMethod.NONE) {
            return data.clone();
        }
        byte[] objKey = objectKey(num, gen);
        if (method == CryptMethod.RC4) {
            byte[] out = data.clone();
            CryptoUtil.rc4Crypt(MutableByteSpan.wrap(out), ByteSpan.of(objKey));
            return out;
        }
        int pad = 16 - data.length % 16;
        byte[] padded = Arrays.copyOf(data, data.length + pad);
        Arrays.fill(padded, data.length, padded.length, (byte) pad);
        byte[] out = new byte[16 + padded.length];
        byte[] iv = new byte[16];
        RandomFiller.fillRandom(MutableByteSpan.wrap(iv));
        System.arraycopy(iv, 0, out, 0, 16);
        AesContext ctx = new AesContext();
        AesCbc.setAesKey(ctx, ByteSpan.of(objKey));
        AesCbc.setAesIv(ctx, ByteSpan.of(iv));
        AesCbc.encryptCbc(ctx, MutableByteSpan.wrapRange(out, 16, padded.length), ByteSpan.of(padded));
        return out;
    }

    /** Same as {@link #encryptBytes}. */
    public byte[] encrypt(int num, int gen, byte[] data) {
        return encryptBytes(num, gen, data);
    }

    /**
     * Decrypts {@code data} of object {@code num gen}. AES data shorter than the vector gives
     * an empty result, and a broken padding is kept as decrypted.
     */
    byte[] decryptBytes(int num, int gen, byte[] data) {
        if (method == CryptMethod.NONE) {
            return data;
        }
        byte[] objKey = objectKey(num, gen);
        if (method == CryptMethod.RC4) {
            byte[] out = data.clone();
            CryptoUtil.rc4Crypt(MutableByteSpan.wrap(out), ByteSpan.of(objKey));
            return out;
        }
        if (data.length < 16) {
            return new byte[0];
        }
        // A trailing partial block cannot be decrypted and is dropped.
        int bodyLength = (data.length - 16) / 16 * 16;
        byte[] out = new byte[bodyLength];
        AesContext ctx = new AesContext();
        AesCbc.setAesKey(ctx, ByteSpan.of(objKey));
        AesCbc.setAesIv(ctx, ByteSpan.of(data, 0, 16));
        AesCbc.decryptCbc(ctx, MutableByteSpan.wrap(out), ByteSpan.of(data, 16, bodyLength));
        if (bodyLength > 0) {
            int pad = out[bodyLength - 1] & 0xFF;
            if (pad >= 1 && pad <= 16) {
                return Arrays.copyOf(out, bodyLength - pad);
            }
        }
        return out;
    }

    /**
     * Encrypts, in place, every string in {@code obj} and the arrays and dictionaries it holds.
     * References are not followed and stream data is left alone.
     */
    public void encryptObject(PdfObject obj, int num, int gen) {
        transformStrings(obj, num, gen, true);
    }

    /**
     * Decrypts, in place, an object read from the file under its own number and generation:
     * its strings and, for a stream, its data. Cross-reference streams and streams under an
     * Identity crypt filter are not encrypted and keep their data.
     */
    public void decrypt(PdfObject obj) {
        int num = obj.getObjectNumber();
        int gen = obj.getGeneration();
        transformStrings(obj, num, gen, false);
        PdfStream stream = obj.getStream();
        if (stream == null || method == CryptMethod.NONE) {
            return;
        }
        PdfDictionary dict = stream.getStreamDictionary();
        if (XREF_TYPE.equals(dict.getNameObject(TYPE_KEY)) || hasIdentityFilter(dict)) {
            return;
        }
        stream.setRawData(decryptBytes(num, gen, stream.loadBytes()));
    }

    private static boolean hasIdentityFilter(PdfDictionary dict) {
        List<FilterChain.FilterStep> steps = FilterChain.steps(dict);
        if (steps == null) {
            return false;
        }
        for (FilterChain.FilterStep step : steps) {
            if (step.name().equals(CRYPT_FILTER)) {
                // A Crypt filter without /Name is the Identity filter.
                return step.params() == null || IDENTITY.equals(step.params().getNameOr(NAME_KEY, IDENTITY));
            }
        }
        return false;
    }

    private void transformStrings(PdfObject obj, int num, int gen, boolean encrypt) {
        if (obj == null || method == CryptMethod.NONE) {
            return;
        }
        PdfHexString string = obj.asHexString();
        if (string != null) {
            byte[] bytes = string.getBytes().toBytes();
            string.setBytes(PdfKey.of(encrypt ? encryptBytes(num, gen, bytes) : decryptBytes(num, gen, bytes)));
            return;
        }
        PdfArray array = obj.asArray();
        if (array != null) {
            for (int i = 0; i < array.size(); i++) {
                transformStrings(array.get(i), num, gen, encrypt);
            }
            return;
        }
        PdfDictionary dict = obj.getStream() != null ? obj.getStream().getStreamDictionary() : obj.asDictionary();
        if (dict != null) {
            for (PdfKey k : dict.keys()) {
                transformStrings(dict.getValue(k), num, gen, encrypt);
            }
        }
    }
}
