package com.daldevo.it.pdf;

import java.util.Arrays;

/**
 * Opens an encrypted document: checks a password against an /Encrypt dictionary of the
 * standard security handler (revisions 2 to 6; RC4, AES-128 and AES-256), or opens the
 * recipient envelopes of the public-key handler (Adobe.PubSec) with a credential, and so
 * derives the file key, the cipher and the permissions.
 */
public final class StandardSecurityHandler {

    /** The 32 bytes that pad a password (and stand for the empty one). */
    public static final byte[] PADDING = {
        0x28, (byte) 0xBF, 0x4E, 0x5E, 0x4E, 0x75, (byte) 0x8A, 0x41,
        0x64, 0x00, 0x4E, 0x56, (byte) 0xFF, (byte) 0xFA, 0x01, 0x08,
        0x2E, 0x2E, 0x00, (byte) 0xB6, (byte) 0xD0, 0x68, 0x3E, (byte) 0x80,
        0x2F, 0x0C, (byte) 0xA9, (byte) 0xFE, 0x64, 0x53, 0x69, 0x7A};

    private static final PdfKey FILTER_KEY = PdfKey.of("Filter");
    private static final PdfKey STANDARD = PdfKey.of("Standard");
    private static final PdfKey PUB_SEC = PdfKey.of("Adobe.PubSec");
    private static final PdfKey V_KEY = PdfKey.of("V");
    private static final PdfKey R_KEY = PdfKey.of("R");
    private static final PdfKey LENGTH_KEY = PdfKey.of("Length");
    private static final PdfKey P_KEY = PdfKey.of("P");
    private static final PdfKey O_KEY = PdfKey.of("O");
    private static final PdfKey U_KEY = PdfKey.of("U");
    private static final PdfKey OE_KEY = PdfKey.of("OE");
    private static final PdfKey UE_KEY = PdfKey.of("UE");
    private static final PdfKey PERMS_KEY = PdfKey.of("Perms");
    private static final PdfKey CF_KEY = PdfKey.of("CF");
    private static final PdfKey STMF_KEY = PdfKey.of("StmF");
    private static final PdfKey CFM_KEY = PdfKey.of("CFM");
    private static final PdfKey RECIPIENTS_KEY = PdfKey.of("Recipients");
    private static final PdfKey ENCRYPT_METADATA_KEY = PdfKey.of("EncryptMetadata");
    private static final PdfKey AESV2 = PdfKey.of("AESV2");
    private static final PdfKey AESV3 = PdfKey.of("AESV3");
    private static final PdfKey NONE = PdfKey.of("None");

    private int revision;
    private int permissions;
    private int keyLength;
    private CryptParams.CryptMethod method = CryptParams.CryptMethod.NONE;
    private boolean encryptMetadata = true;
    private boolean ownerPasswordMatched;
    private byte[] fileKey;

    // ── static helpers ──────────────────────────────────────────────

    /** The first 32 bytes of {@code password}, filled up from {@link #PADDING}. */
    public static byte[] padPassword(PdfKey password) {
        byte[] out = new byte[32];
        int n = Math.min(32, password.length());
        for (int i = 0; i < n; i++) {
            out[i] = password.byteAt(i);
        }
        System.arraycopy(PADDING, 0, out, n, 32 - n);
        return out;
    }

    /**
     * The revision 6 password hash into {@code out} (32 bytes): SHA-256 of password, salt and
     * {@code userKey} (the 48-byte /U for owner hashes, else null), then rounds of AES-128-CBC
     * over 64 copies of password, hash and userKey, each followed by SHA-256, -384 or -512 as
     * the sum of the first 16 encrypted bytes modulo 3 picks, until at least 64 rounds ran and
     * the last encrypted byte is at most the round count minus 32.
     */
    public static void computeHash(PdfKey password, byte[] salt, byte[] userKey, byte[] out) {
        byte[] pw = password.toBytes();
        byte[] udata = userKey != null ? userKey : new byte[0];
        byte[] k = ShaDigests.sha256(ByteSpan.of(concat(pw, salt, udata)));
        int round = 0;
        while (true) {
            byte[] one = concat(pw, k, udata);
            byte[] k1 = new byte[one.length * 64];
            for (int i = 0; i < 64; i++) {
                System.arraycopy(one, 0, k1, i * one.length, one.length);
            }
            AesContext ctx = new AesContext();
            AesCbc.setAesKey(ctx, ByteSpan.of(k, 0, 16));
            AesCbc.setAesIv(ctx, ByteSpan.of(k, 16, 16));
            byte[] e = new byte[k1.length];
            AesCbc.encryptCbc(ctx, MutableByteSpan.wrap(e), ByteSpan.of(k1));
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 0xFF;
            }
            switch (sum % 3) {
                case 0 -> k = ShaDigests.sha256(ByteSpan.of(e));
                case 1 -> k = ShaDigests.sha384(ByteSpan.of(e));
                default -> k = ShaDigests.sha512(ByteSpan.of(e));
            }
            round++;
            if (round >= 64 && (e[e.length - 1] & 0xFF) <= round - 32) {
                break;
            }
        }
        System.arraycopy(k, 0, out, 0, 32);
    }

    /** True for an /Encrypt dictionary of the public-key handler. */
    public static boolean isAdobePubSec(PdfDictionary dict) {
        return PUB_SEC.equals(dict.getNameObject(FILTER_KEY));
    }

    /** True for an /Encrypt dictionary of the standard (password) handler. */
    public static boolean isStandardHandler(PdfDictionary dict) {
        return STANDARD.equals(dict.getNameObject(FILTER_KEY));
    }

    // ── results ─────────────────────────────────────────────────────

    /** File key length in bytes. */
    public int getKeyLength() { return keyLength; }

    public CryptParams.CryptMethod getMethod() { return method; }

    /** True when the document was opened with the owner password. */
    public boolean isOwnerPasswordMatched() { return ownerPasswordMatched; }

    public boolean isEncryptMetadata() { return encryptMetadata; }

    /** The file key and cipher, or null before a successful {@link #authenticate}. */
    public CryptParams getCryptParams() {
        return fileKey != null ? new CryptParams(method, fileKey) : null;
    }

    /**
     * The /P flags; every flag is set when {@code owner} is requested and the owner password
     * opened the document.
     */
    public int getPermissions(boolean owner) {
        return owner && ownerPasswordMatched ? -1 : permissions;
    }

    // ── authentication ──────────────────────────────────────────────

    /** Reads the cipher settings shared by both handlers; false when they are unusable. */
    private boolean readCipher(PdfDictionary dict) {
        int version = dict.getInt(V_KEY);
        revision = dict.getInt(R_KEY);
        encryptMetadata = dict.getBoolean(ENCRYPT_METADATA_KEY, true);
        permissions = dict.getInt(P_KEY);
        int bits = dict.getIntOr(LENGTH_KEY, 40);
        if (version == 1) {
            method = CryptParams.CryptMethod.RC4;
            keyLength = 5;
        } else if (version == 2 || version == 3) {
            method = CryptParams.CryptMethod.RC4;
            keyLength = bits / 8;
        } else if (version == 4 || version == 5) {
            PdfDictionary filter = cryptFilter(dict);
            PdfKey cfm = filter != null ? filter.getNameObject(CFM_KEY) : NONE;
            if (AESV3.equals(cfm) || version == 5) {
                method = CryptParams.CryptMethod.AES;
                keyLength = 32;
            } else if (AESV2.equals(cfm)) {
                method = CryptParams.CryptMethod.AES;
                keyLength = 16;
            } else if (NONE.equals(cfm) || cfm.isEmpty()) {
                method = CryptParams.CryptMethod.NONE;
                keyLength = 16;
            } else {
                method = CryptParams.CryptMethod.RC4;
                int length = filter.getIntOr(LENGTH_KEY, 16);
                // Some writers give the crypt filter length in bits.
                keyLength = length > 32 ? length / 8 : length;
            }
        } else {
            return false;
        }
        return keyLength >= 5 && keyLength <= 32;
    }

    /** The crypt filter that /StmF names in /CF, or null. */
    private static PdfDictionary cryptFilter(PdfDictionary dict) {
        PdfDictionary cf = dict.getDictionary(CF_KEY);
        PdfKey name = dict.getNameObject(STMF_KEY);
        return cf != null && !name.isEmpty() ? cf.getDictionary(name) : null;
    }

    /**
     * Checks {@code password} as the owner password, then as the user password, and derives
     * the file key. {@code ids} is the trailer's /ID array.
     */
    public boolean authenticate(PdfDictionary dict, PdfArray ids, PdfKey password) {
        if (!readCipher(dict)) {
            return false;
        }
        byte[] o = dict.getName(O_KEY).toBytes();
        byte[] u = dict.getName(U_KEY).toBytes();
        if (revision >= 5) {
            PdfKey prepared = revision == 6 ? PasswordPrep.prepare(password) : PasswordPrep.truncate(password);
            if (o.length < 48 || u.length < 48) {
                return false;
            }
            byte[] key = checkAes256(prepared, o, u, dict.getName(OE_KEY).toBytes(), true);
            ownerPasswordMatched = key != null;
            if (key == null) {
                key = checkAes256(prepared, u, null, dict.getName(UE_KEY).toBytes(), false);
            }
            if (key == null || !checkPerms(key, dict.getName(PERMS_KEY).toBytes())) {
                return false;
            }
            fileKey = key;
            return true;
        }
        PdfKey id = ids != null && ids.size() > 0 ? ids.getName(0) : PdfKey.EMPTY;
        if (o.length < 32 || u.length < 32) {
            return false;
        }
        byte[] userPassword = ownerToUserPassword(password, o);
        byte[] key = checkUserPassword(userPassword, o, u, id);
        ownerPasswordMatched = key != null;
        if (key == null) {
            key = checkUserPassword(padPassword(password), o, u, id);
        }
        fileKey = key;
        return key != null;
    }

    /**
     * Revisions 5 and 6: {@code hashed} (/O or /U) holds the 32-byte hash, the 8-byte
     * validation salt and the 8-byte key salt. On a match the file key is decrypted from
     * {@code encryptedKey} (/OE or /UE); else null.
     */
    private byte[] checkAes256(PdfKey password, byte[] hashed, byte[] userKey, byte[] encryptedKey,
            boolean owner) {
        byte[] udata = owner ? Arrays.copyOf(userKey, 48) : null;
        byte[] check = hash(password, Arrays.copyOfRange(hashed, 32, 40), udata);
        if (!Arrays.equals(check, 0, 32, hashed, 0, 32) || encryptedKey.length < 32) {
            return null;
        }
        byte[] intermediate = hash(password, Arrays.copyOfRange(hashed, 40, 48), udata);
        AesContext ctx = new AesContext();
        AesCbc.setAesKey(ctx, ByteSpan.of(intermediate));
        AesCbc.setAesIv(ctx, ByteSpan.of(new byte[16]));
        byte[] key = new byte[32];
        AesCbc.decryptCbc(ctx, MutableByteSpan.wrap(key), ByteSpan.of(encryptedKey, 0, 32));
        return key;
    }

    /** Revision 6 uses {@link #computeHash}; revision 5 a single SHA-256. */
    private byte[] hash(PdfKey password, byte[] salt, byte[] udata) {
        byte[] out = new byte[32];
        if (revision == 6) {
            computeHash(password, salt, udata, out);
        } else {
            byte[] d = ShaDigests.sha256(ByteSpan.of(concat(password.toBytes(), salt,
                    udata != null ? udata : new byte[0])));
            System.arraycopy(d, 0, out, 0, 32);
        }
        return out;
    }

    /**
     * /Perms decrypted with the file key must carry "adb" at bytes 9 to 11; its first four bytes
     * are the permissions and byte 8 tells whether metadata is encrypted.
     */
    private boolean checkPerms(byte[] key, byte[] perms) {
        if (perms.length < 16) {
            return false;
        }
        AesContext ctx = new AesContext();
        AesCbc.setAesKey(ctx, ByteSpan.of(key));
        AesCbc.setAesIv(ctx, ByteSpan.of(new byte[16]));
        byte[] plain = new byte[16];
        AesCbc.decryptCbc(ctx, MutableByteSpan.wrap(plain), ByteSpan.of(perms, 0, 16));
        if (plain[9] != 'a' || plain[10] != 'd' || plain[11] != 'b') {
            return false;
        }
        permissions = (plain[0] & 0xFF) | (plain[1] & 0xFF) << 8 | (plain[2] & 0xFF) << 16
                | (plain[3] & 0xFF) << 24;
        encryptMetadata = plain[8] == 'T';
        return true;
    }

    /**
     * Revisions 2 to 4: the padded user password that /O holds for {@code ownerPassword}, found
     * by undoing the RC4 passes with which {@link EncryptionGenerator} makes /O.
     */
    private byte[] ownerToUserPassword(PdfKey ownerPassword, byte[] o) {
        byte[] user = Arrays.copyOf(o, 32);
        EncryptionGenerator.rc4Passes(user,
                EncryptionGenerator.ownerKey(padPassword(ownerPassword), revision, keyLength), revision, true);
        return user;
    }

    /**
     * Revisions 2 to 4: derives the file key from a padded user password and checks it against
     * /U (all 32 bytes for revision 2, else the first 16; the rest is padding); returns the key,
     * or null when it does not match.
     */
    private byte[] checkUserPassword(byte[] paddedPassword, byte[] o, byte[] u, PdfKey id) {
        byte[] key = EncryptionGenerator.computeKeyHash(paddedPassword, Arrays.copyOf(o, 32), permissions, id,
                revision, keyLength, encryptMetadata);
        byte[] check = EncryptionGenerator.computeIntermediateHash(key, id, revision);
        int length = revision == 2 ? 32 : 16;
        return Arrays.equals(check, 0, length, u, 0, length) ? key : null;
    }

    /**
     * Public-key handler: opens the first recipient envelope addressed to {@code credential}
     * (the seed and the permissions), and hashes the seed with every recipient envelope into
     * the file key (SHA-1, or SHA-256 for AES-256).
     */
    public boolean authenticate(PdfDictionary dict, PdfArray ids, Credential credential) {
        if (credential == null || !readCipher(dict)) {
            return false;
        }
        PdfDictionary filter = cryptFilter(dict);
        PdfArray recipients = dict.getArray(RECIPIENTS_KEY);
        if (recipients == null && filter != null) {
            recipients = filter.getArray(RECIPIENTS_KEY);
            encryptMetadata = filter.getBoolean(ENCRYPT_METADATA_KEY, encryptMetadata);
        }
        if (recipients == null) {
            return false;
        }
        byte[] seed = null;
        for (int i = 0; i < recipients.size() && seed == null; i++) {
            try {
                byte[] content = new PkcsEnvelope(recipients.getName(i).toBytes())
                        .decrypt(credential.certificate(), credential.privateKey());
                if (content != null && content.length >= 20) {
                    seed = Arrays.copyOf(content, 20);
                    if (content.length >= 24) {
                        permissions = (content[20] & 0xFF) << 24 | (content[21] & 0xFF) << 16
                                | (content[22] & 0xFF) << 8 | (content[23] & 0xFF);
                    }
                }
            } catch (RuntimeException e) {
                // An envelope that cannot be read is skipped.
            }
        }
        if (seed == null) {
            return false;
        }
        byte[] material = seed;
        for (int i = 0; i < recipients.size(); i++) {
            material = concat(material, recipients.getName(i).toBytes(), new byte[0]);
        }
        if (!encryptMetadata) {
            material = concat(material, new byte[] {-1, -1, -1, -1}, new byte[0]);
        }
        byte[] digest;
        if (keyLength == 32) {
            digest = ShaDigests.sha256(ByteSpan.of(material));
        } else {
            Sha1Context sha = new Sha1Context();
            ShaDigests.startSha1(sha);
            ShaDigests.updateSha1(sha, ByteSpan.of(material));
            digest = new byte[20];
            ShaDigests.finishSha1(sha, MutableByteSpan.wrap(digest));
        }
        fileKey = Arrays.copyOf(digest, keyLength);
        return true;
    }

    private static byte[] concat(byte[] a, byte[] b, byte[] c) {
        byte[] out = Arrays.copyOf(a, a.length + b.length + c.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        System.arraycopy(c, 0, out, a.length + b.length, c.length);
        return out;
    }
}
