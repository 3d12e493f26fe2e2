/*
 * Builds the key and encryption dictionary for the PDF standard security handler from a user
 * password, an owner password, a cipher choice, permission flags and a file ID. The constructor
 * takes one of two paths. For RC4 and AES-128 it pads both passwords, derives O from the owner
 * password, hashes the user password with O, P and the file ID into a 16-byte key, and derives U
 * from that key. For AES-256 it draws a random file key and wraps it under both passwords into U,
 * UE, O, OE and Perms. Both paths end by setting the two final fields that the getters return.
 */
package com.daldevo.it.pdf;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * PDF Encryption Generator.
 * Generates encryption dictionary and key for PDF standard security handler.
 * Supports RC4 (R3), AES-128 (R4), and AES-256 (R6) encryption.
 */
public final class EncryptionGenerator {

    /**
     * Selects the constructor path: RC4_128 gives V2/R3, AES_128 gives V4/R4 and AES_256 gives
     * V5/R6.
     */
    public enum CipherMethod {
        RC4_128,
        AES_128,
        AES_256
    }

    /**
     * Cipher and file key used for object data; for AES-256 it is the 32-byte random file key,
     * otherwise the 16-byte hash from computeKeyHash.
     */
    private final CryptParams key;
    /**
     * Built once in the constructor; its O and U entries (and for AES-256 also OE, UE and Perms)
     * are derived from the same key held in key.
     */
    private final PdfDictionary encryptDict;

    /**
     * Create encryption generator from passwords, cipher, permission flags and file ID.
     */
    public EncryptionGenerator(byte[] password, byte[] ownerPassword,
                          CipherMethod cipher, int restrictFlags, PdfKey fileId) {
        if (cipher == CipherMethod.AES_256) {
            EncryptionResult result = buildAes256Key(password, ownerPassword, restrictFlags);
            this.key = new CryptParams(CryptParams.CryptMethod.AES, result.key());
            this.encryptDict = result.dict();
        } else {
            // Revision and version are fixed by the cipher: AES_128 gives R4/V4 and RC4_128 gives
            // R3/V2, so the revision 2 branches in the helpers are never reached from this
            // constructor.
            int revision = (cipher == CipherMethod.AES_128) ? 4 : 3;
            int version = (cipher == CipherMethod.AES_128) ? 4 : 2;

            byte[] paddedUser = StandardSecurityHandler.padPassword(PdfKey.of(password));
            // An empty owner password falls back to the user password before padding, so O is then
            // derived from the user password.
            byte[] paddedOwner = StandardSecurityHandler.padPassword(
                    PdfKey.of(ownerPassword.length == 0 ? password : ownerPassword));

            // O must be computed first because computeKeyHash feeds it into the MD5, and U is then
            // derived from the resulting key.
            byte[] oKey = deriveIntermediateKey(paddedUser, paddedOwner, revision);
            // Length 16 gives a 128-bit key, and encryptMetadata true keeps the four 0xFF bytes
            // out of the hash.
            byte[] key = computeKeyHash(paddedUser, oKey, restrictFlags, fileId, revision, 16, true);
            // For revisions 3 and 4, U is 16 bytes of MD5 output followed by 16 random bytes, all
            // RC4-encrypted together.
            byte[] uKey = computeIntermediateHash(key, fileId, revision);

            // Key derivation is the same for both ciphers; only the method recorded with the key
            // differs.
            CryptParams.CryptMethod method = (cipher == CipherMethod.AES_128) ? CryptParams.CryptMethod.AES : CryptParams.CryptMethod.RC4;
            this.key = new CryptParams(method, key);
            this.encryptDict = buildStandardDict(version, revision, oKey, uKey, restrictFlags, cipher);
        }
    }

    public CryptParams getKey() {
        return key;
    }

    public PdfDictionary getEncryptDict() {
        return encryptDict;
    }

    /**
     * MD5 over the padded password, O, P as four little-endian bytes, the file ID (skipped when
     * empty) and, from revision 4 without encrypted metadata, four 0xFF bytes. From revision 3,
     * the first {@code length} bytes of the hash are rehashed 50 more times. The key is the
     * first {@code length} bytes.
     */
    static byte[] computeKeyHash(byte[] password, byte[] ownerKey, int permissions, PdfKey fileId,
            int revision, int length, boolean encryptMetadata) {
        Md5Context md = CryptoUtil.newMd5Context();
        CryptoUtil.updateMd5(md, ByteSpan.of(password));
        CryptoUtil.updateMd5(md, ByteSpan.of(ownerKey));
        // Example: P = -3904 (0xFFFFF0C0) is fed to the hash as C0 F0 FF FF.
        byte[] permBytes = intToLittleEndian(permissions);
        CryptoUtil.updateMd5(md, ByteSpan.of(permBytes));
        // With an empty file ID the digest covers only the password, O and P.
        if (!fileId.isEmpty()) {
            CryptoUtil.updateMd5(md, fileId.asSpan());
        }
        if (revision >= 4 && !encryptMetadata) {
            CryptoUtil.updateMd5(md, ByteSpan.of(new byte[] {-1, -1, -1, -1}));
        }
        byte[] hash = new byte[16];
        CryptoUtil.finishMd5(md, MutableByteSpan.wrap(hash));

        // Each round hashes the first length bytes of the previous digest back into the same
        // 16-byte array; with length 16 the whole digest is rehashed, with length 5 only its first
        // five bytes.
        if (revision >= 3) {
            for (int i = 0; i < 50; i++) {
                CryptoUtil.md5(ByteSpan.of(hash, 0, length), MutableByteSpan.wrap(hash));
            }
        }
        // Keeps the first length bytes; the constructor passes 16, so it gets the full digest.
        return Arrays.copyOf(hash, length);
    }

    /**
     * Encrypts the padded user password with the 16-byte {@link #ownerKey} to form O.
     */
    private static byte[] deriveIntermediateKey(byte[] password, byte[] ownerPassword, int revision) {
        // The clone matters because rc4Passes encrypts in place; without it the constructor's
        // padded user password, which it reuses in computeKeyHash, would be overwritten with O.
        byte[] copy = password.clone();
        // A 16-byte owner key matches the Length of 128 bits written to the dictionary.
        rc4Passes(copy, ownerKey(ownerPassword, revision, 16), revision, false);
        return copy;
    }

    /**
     * The RC4 key of O: the MD5 of the padded owner password (plus 50 rounds from revision 3),
     * cut to {@code length} bytes.
     */
    static byte[] ownerKey(byte[] ownerPassword, int revision, int length) {
        byte[] hash = new byte[16];
        CryptoUtil.md5(ByteSpan.of(ownerPassword), MutableByteSpan.wrap(hash));

        if (revision >= 3) {
            for (int i = 0; i < 50; i++) {
                // Unlike computeKeyHash, every round rehashes all 16 bytes, and truncation to
                // length happens only afterwards.
                CryptoUtil.md5(ByteSpan.of(hash), MutableByteSpan.wrap(hash));
            }
        }
        return Arrays.copyOf(hash, length);
    }

    /**
     * RC4 over {@code data} with {@code key} for revision 2. Later revisions run 20 passes, each
     * with the key XORed by the pass number: i = 0..19, or 19..0 to {@code undo} them. Pass 0
     * uses the key unchanged.
     */
    static void rc4Passes(byte[] data, byte[] key, int revision, boolean undo) {
        // Only revision 2 takes the single pass; revisions 3 and 4 both take the 20-pass route.
        if (revision == 2) {
            CryptoUtil.rc4Crypt(MutableByteSpan.wrap(data), ByteSpan.of(key));
            return;
        }
        // A separate buffer is reused across passes, so the caller's key array is not modified.
        byte[] keyBuf = new byte[key.length];
        for (int pass = 0; pass <= 19; pass++) {
            // Undo runs the passes last-first; since each RC4 pass with a given key is its own
            // inverse, this restores the original data.
            int i = undo ? 19 - pass : pass;
            for (int j = 0; j < key.length; j++) {
                // Example: key byte 0x3A in pass 5 becomes 0x3F, while pass 0 leaves every byte
                // unchanged.
                keyBuf[j] = (byte) (key[j] ^ i);
            }
            CryptoUtil.rc4Crypt(MutableByteSpan.wrap(data), ByteSpan.of(keyBuf));
        }
    }

    /**
     * Computes U from the file key. Revision 2 RC4-encrypts a copy of the padding string in one
     * pass. Later revisions MD5 the padding string and the file ID (skipped when empty) into the
     * first 16 bytes, fill the last 16 with random bytes, then run rc4Passes over all 32 bytes, so
     * U differs between runs even for equal inputs.
     */
    static byte[] computeIntermediateHash(byte[] key, PdfKey fileId, int revision) {
        if (revision == 2) {
            // Cloned because rc4Crypt works in place and PADDING is a shared constant.
            byte[] out = StandardSecurityHandler.PADDING.clone();
            CryptoUtil.rc4Crypt(MutableByteSpan.wrap(out), ByteSpan.of(key));
            return out;
        }
        Md5Context md = CryptoUtil.newMd5Context();
        CryptoUtil.updateMd5(md, ByteSpan.of(StandardSecurityHandler.PADDING));
        if (!fileId.isEmpty()) {
            CryptoUtil.updateMd5(md, fileId.asSpan());
        }
        byte[] data = new byte[32];
        CryptoUtil.finishMd5(md, MutableByteSpan.wrapRange(data, 0, 16));
        // The random tail is filled before the RC4 passes, so it is encrypted along with the
        // digest.
        RandomFiller.fillRandom(MutableByteSpan.wrapRange(data, 16, 16));
        rc4Passes(data, key, revision, false);
        return data;
    }

    /**
     * Writes the R3/R4 entries. The top-level Length is 128 while the AES crypt filter's Length is
     * 16, and both describe the same 16-byte key.
     */
    private static PdfDictionary buildStandardDict(int version, int revision,
                                                    byte[] ownerKey, byte[] userKey,
                                                    int permissions, CipherMethod cipher) {
        PdfDictionary dict = new PdfDictionary();
        dict.put(PdfKey.of("Filter"), new PdfName(PdfKey.of("Standard")));
        dict.put(PdfKey.of("V"), new PdfNumber(version));
        dict.put(PdfKey.of("R"), new PdfNumber(revision));
        dict.put(PdfKey.of("Length"), new PdfNumber(128));
        dict.put(PdfKey.of("P"), new PdfNumber(permissions));
        dict.put(PdfKey.of("O"), new PdfHexString(ownerKey, false));
        dict.put(PdfKey.of("U"), new PdfHexString(userKey, false));

        // Only AES_128 gets a crypt filter; for RC4_128 the dictionary carries no CF, StmF or StrF
        // entries.
        if (cipher == CipherMethod.AES_128) {
            PdfDictionary stdCf = new PdfDictionary();
            stdCf.put(PdfKey.of("CFM"), new PdfName(PdfKey.of("AESV2")));
            stdCf.put(PdfKey.of("AuthEvent"), new PdfName(PdfKey.of("DocOpen")));
            stdCf.put(PdfKey.of("Length"), new PdfNumber(16));

            PdfDictionary cf = new PdfDictionary();
            cf.put(PdfKey.of("StdCF"), stdCf);
            dict.put(PdfKey.of("CF"), cf);
            // Streams and strings both use the single StdCF filter.
            dict.put(PdfKey.of("StmF"), new PdfName(PdfKey.of("StdCF")));
            dict.put(PdfKey.of("StrF"), new PdfName(PdfKey.of("StdCF")));
        }
        return dict;
    }

    /**
     * Example: 0x12345678 becomes 78 56 34 12; each cast keeps the low byte of the shift, so
     * negative values keep their two's-complement bytes.
     */
    private static byte[] intToLittleEndian(int value) {
        return new byte[]{
                (byte) value,
                (byte) (value >> 8),
                (byte) (value >> 16),
                (byte) (value >> 24)
        };
    }

    /** Generate 16 random bytes. */
    public static byte[] generateRandomBytes() {
        byte[] bytes = new byte[16];
        RandomFiller.fillRandom(MutableByteSpan.wrap(bytes));
        return bytes;
    }

    /**
     * Lets buildAes256Key return the file key and dictionary together so the constructor can
     * assign both final fields.
     */
    record EncryptionResult(byte[] key, PdfDictionary dict) {}

    /**
     * Order matters: the file key must exist before either wrap, and the user entries must be
     * built before the owner ones because the owner hashes take U as a seed. Both passwords go
     * through PasswordPrep first, and an owner password that prepares to no bytes falls back to
     * the prepared user password. The file key is the SHA-256 of 16 fresh random bytes, so it
     * differs on every construction.
     */
    private static EncryptionResult buildAes256Key(byte[] password, byte[] ownerPassword, int permissions) {
        byte[] userPwdHash = PasswordPrep.prepare(PdfKey.of(password)).toBytes();
        byte[] ownerPwdHash = PasswordPrep.prepare(PdfKey.of(ownerPassword)).toBytes();

        byte[] fileKeySalt = new byte[16];
        RandomFiller.fillRandom(MutableByteSpan.wrap(fileKeySalt));
        byte[] fileKey = new byte[32];
        // createSha384Hash returns an unfinished hash context over the salt, which is finished
        // here into the 32-byte file key.
        ShaDigests.finishSha256(createSha384Hash(fileKeySalt), MutableByteSpan.wrap(fileKey));

        // U is 48 bytes, a 32-byte hash followed by 16 salt bytes; UE is the 32-byte file key
        // encrypted under a second hash.
        byte[] userKeys = new byte[48];
        byte[] userKeyEnc = new byte[32];
        deriveHashedKeys(userPwdHash, fileKey, userKeys, userKeyEnc);

        byte[] ownerKeys = new byte[48];
        byte[] ownerKeyEnc = new byte[32];
        deriveHashedKeys(ownerPwdHash.length == 0 ? userPwdHash : ownerPwdHash, fileKey, userKeys, ownerKeys, ownerKeyEnc);

        byte[] perms = buildObjectKey(fileKey, permissions);
        PdfDictionary dict = buildAes256Dict(ownerKeys, userKeys, ownerKeyEnc, userKeyEnc, perms, permissions);
        return new EncryptionResult(fileKey, dict);
    }

    /**
     * Builds U and UE. Both salts come from SHA-1 over the file key (passed as salt) followed by
     * the ASCII text hello. Bytes 0..7 salt the hash stored in outA, bytes 8..15 salt the hash
     * that keys the AES wrap in outB, and the last four digest bytes are not used. Because the
     * salts depend only on the file key, the same password and file key always give the same U.
     */
    private static void deriveHashedKeys(byte[] password, byte[] salt, byte[] outA, byte[] outB) {
        Sha1Context sha = new Sha1Context();
        ShaDigests.startSha1(sha);
        ShaDigests.updateSha1(sha, ByteSpan.of(salt));
        ShaDigests.updateSha1(sha, ByteSpan.of("hello".getBytes(StandardCharsets.US_ASCII)));
        byte[] digest = new byte[20];
        ShaDigests.finishSha1(sha, MutableByteSpan.wrap(digest));

        byte[] first = new byte[32];
        // The user hash passes null where the owner variant passes a copy of U.
        StandardSecurityHandler.computeHash(PdfKey.of(password), Arrays.copyOfRange(digest, 0, 8), null, first);
        System.arraycopy(first, 0, outA, 0, 32);
        // outA ends with the 16 salt bytes, so the 48-byte U carries both salts after the 32-byte
        // hash.
        System.arraycopy(digest, 0, outA, 32, 16);

        byte[] second = new byte[32];
        StandardSecurityHandler.computeHash(PdfKey.of(password), Arrays.copyOfRange(digest, 8, 16), null, second);
        // Encrypts the 32-byte file key, passed here as salt, under the second hash with a zero IV
        // to give UE.
        aesEncryptBlock(second, salt, outB);
    }

    /**
     * Builds O and OE like the user variant, with two differences: both 8-byte salts come from 16
     * fresh random bytes, and each hash also takes a 48-byte copy of U as a seed, so O depends on
     * U and must be computed after it.
     */
    private static void deriveHashedKeys(byte[] password, byte[] salt, byte[] userKeys, byte[] outA, byte[] outB) {
        byte[] random = new byte[16];
        RandomFiller.fillRandom(MutableByteSpan.wrap(random));

        // A separate 48-byte copy, so computeHash works on its own array rather than on userKeys,
        // which still goes into the dictionary.
        byte[] seed = Arrays.copyOf(userKeys, 48);
        byte[] first = new byte[32];
        StandardSecurityHandler.computeHash(PdfKey.of(password), Arrays.copyOfRange(random, 0, 8), seed, first);
        System.arraycopy(first, 0, outA, 0, 32);
        System.arraycopy(random, 0, outA, 32, 16);

        byte[] second = new byte[32];
        StandardSecurityHandler.computeHash(PdfKey.of(password), Arrays.copyOfRange(random, 8, 16), seed, second);
        aesEncryptBlock(second, salt, outB);
    }

    /**
     * Builds Perms: a 16-byte block holding P in little-endian order, four 0xFF bytes, the ASCII
     * letters T, a, d, b and four random bytes, AES-encrypted under the file key. Example: P = -4
     * fills bytes 0..3 with FC FF FF FF.
     */
    private static byte[] buildObjectKey(byte[] key, int permissions) {
        byte[] data = new byte[16];
        data[0] = (byte) permissions;
        data[1] = (byte) (permissions >> 8);
        data[2] = (byte) (permissions >> 16);
        data[3] = (byte) (permissions >> 24);
        data[4] = (byte) 0xFF;
        data[5] = (byte) 0xFF;
        data[6] = (byte) 0xFF;
        data[7] = (byte) 0xFF;
        data[8] = (byte) 'T';
        data[9] = (byte) 'a';
        data[10] = (byte) 'd';
        data[11] = (byte) 'b';
        // Only the last four bytes are random; the first twelve are fixed by P.
        RandomFiller.fillRandom(MutableByteSpan.wrapRange(data, 12, 4));

        byte[] out = new byte[16];
        aesEncryptBlock(key, data, out);
        return out;
    }

    /**
     * With a zero IV, CBC over a single 16-byte block is plain AES of that block; for the 32-byte
     * file key, the second block is chained to the first.
     */
    private static void aesEncryptBlock(byte[] key, byte[] data, byte[] out) {
        AesContext ctx = new AesContext();
        AesCbc.setAesKey(ctx, ByteSpan.of(key));
        AesCbc.setAesIv(ctx, ByteSpan.of(new byte[16]));
        AesCbc.encryptCbc(ctx, MutableByteSpan.wrap(out), ByteSpan.of(data));
    }

    /**
     * Starts a SHA-256 context, feeds the data and returns the context unfinished, so the caller
     * finishes it into its own buffer.
     */
    private static Sha2Context createSha384Hash(byte[] data) {
        Sha2Context ctx = new Sha2Context();
        ShaDigests.startSha256(ctx);
        ShaDigests.updateSha256(ctx, ByteSpan.of(data));
        return ctx;
    }

    /**
     * Writes V5/R6 with a Length of 256 and the five password entries, plus a StdCF crypt filter
     * with AESV3 and Length 32 that both streams and strings use.
     */
    private static PdfDictionary buildAes256Dict(byte[] ownerKey, byte[] userKey,
            byte[] ownerKeyEnc, byte[] userKeyEnc, byte[] permsEnc, int permissions) {
        PdfDictionary dict = new PdfDictionary();
        dict.put(PdfKey.of("Filter"), new PdfName(PdfKey.of("Standard")));
        dict.put(PdfKey.of("V"), new PdfNumber(5));
        dict.put(PdfKey.of("R"), new PdfNumber(6));
        dict.put(PdfKey.of("Length"), new PdfNumber(256));
        dict.put(PdfKey.of("P"), new PdfNumber(permissions));
        dict.put(PdfKey.of("O"), new PdfHexString(ownerKey, false));
        dict.put(PdfKey.of("U"), new PdfHexString(userKey, false));
        dict.put(PdfKey.of("OE"), new PdfHexString(ownerKeyEnc, false));
        dict.put(PdfKey.of("UE"), new PdfHexString(userKeyEnc, false));
        dict.put(PdfKey.of("Perms"), new PdfHexString(permsEnc, false));

        PdfDictionary stdCf = new PdfDictionary();
        stdCf.put(PdfKey.of("CFM"), new PdfName(PdfKey.of("AESV3")));
        stdCf.put(PdfKey.of("AuthEvent"), new PdfName(PdfKey.of("DocOpen")));
        stdCf.put(PdfKey.of("Length"), new PdfNumber(32));

        PdfDictionary cf = new PdfDictionary();
        cf.put(PdfKey.of("StdCF"), stdCf);
        dict.put(PdfKey.of("CF"), cf);
        dict.put(PdfKey.of("StmF"), new PdfName(PdfKey.of("StdCF")));
        dict.put(PdfKey.of("StrF"), new PdfName(PdfKey.of("StdCF")));
        return dict;
    }
}
