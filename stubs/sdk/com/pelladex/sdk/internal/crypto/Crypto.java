// Part of the stand-in for the file-storage SDK (com.pelladex.sdk): the client-side encryption, built from BouncyCastle's and the JDK's primitives.
package com.pelladex.sdk.internal.crypto;

import com.pelladex.sdk.error.PelladexCryptoCode;
import com.pelladex.sdk.error.PelladexCryptoException;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.encodings.OAEPEncoding;
import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.engines.RSABlindedEngine;
import org.bouncycastle.crypto.generators.PKCS5S2ParametersGenerator;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.modes.GCMBlockCipher;
import org.bouncycastle.crypto.modes.GCMModeCipher;
import org.bouncycastle.crypto.params.AEADParameters;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;

import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

/**
 * Key pair version "A": RSA-2048; the public key travels as X.509 SubjectPublicKeyInfo, the
 * private key as PKCS#8 encrypted with AES-256-GCM under a key from PBKDF2-HMAC-SHA256 of the
 * password (salt 16 bytes | IV 12 bytes | ciphertext with tag, Base64). File keys are AES-256
 * keys, wrapped with RSA-OAEP (SHA-256); file contents are AES-256-GCM with the 16-byte tag kept
 * apart from the ciphertext, so the ciphertext is as long as the plain text.
 */
public final class Crypto {

    public static final String KEY_PAIR_VERSION = "A";
    private static final int RSA_BITS = 2048;
    private static final int PBKDF2_ITERATIONS = 10000;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();

    private Crypto() {
    }

    /** Returns {public key, encrypted private key}, both Base64. */
    public static String[] generateKeyPair(String password) {
        RSAKeyPairGenerator generator = new RSAKeyPairGenerator();
        generator.init(new RSAKeyGenerationParameters(BigInteger.valueOf(65537), RANDOM, RSA_BITS, 100));
        AsymmetricCipherKeyPair pair = generator.generateKeyPair();
        try {
            byte[] publicKey = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic()).getEncoded();
            byte[] privateKey = PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate()).getEncoded();
            return new String[] {base64(publicKey), encryptPrivateKey(privateKey, password)};
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encryptPrivateKey(byte[] privateKey, String password) {
        byte[] salt = random(16);
        byte[] iv = random(12);
        GCMModeCipher cipher = gcm(true, passwordKey(password, salt), iv);
        byte[] out = new byte[cipher.getOutputSize(privateKey.length)];
        int n = cipher.processBytes(privateKey, 0, privateKey.length, out, 0);
        try {
            cipher.doFinal(out, n);
        } catch (InvalidCipherTextException e) {
            throw new IllegalStateException(e);
        }
        byte[] all = new byte[salt.length + iv.length + out.length];
        System.arraycopy(salt, 0, all, 0, salt.length);
        System.arraycopy(iv, 0, all, salt.length, iv.length);
        System.arraycopy(out, 0, all, salt.length + iv.length, out.length);
        return base64(all);
    }

    /** Unlocks the private key; a wrong (or null) password gives INVALID_PASSWORD_ERROR. */
    public static AsymmetricKeyParameter decryptPrivateKey(String encrypted, String password)
            throws PelladexCryptoException {
        if (password == null) {
            throw new PelladexCryptoException(PelladexCryptoCode.INVALID_PASSWORD_ERROR, null);
        }
        try {
            byte[] all = Base64.getDecoder().decode(encrypted);
            byte[] salt = Arrays.copyOfRange(all, 0, 16);
            byte[] iv = Arrays.copyOfRange(all, 16, 28);
            GCMModeCipher cipher = gcm(false, passwordKey(password, salt), iv);
            byte[] out = new byte[cipher.getOutputSize(all.length - 28)];
            int n = cipher.processBytes(all, 28, all.length - 28, out, 0);
            n += cipher.doFinal(out, n);
            return PrivateKeyFactory.createKey(Arrays.copyOf(out, n));
        } catch (InvalidCipherTextException | IOException | IllegalArgumentException e) {
            throw new PelladexCryptoException(PelladexCryptoCode.INVALID_PASSWORD_ERROR, e);
        }
    }

    public static AsymmetricKeyParameter publicKey(String base64) throws PelladexCryptoException {
        try {
            return PublicKeyFactory.createKey(Base64.getDecoder().decode(base64));
        } catch (IOException | IllegalArgumentException e) {
            throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
        }
    }

    public static String wrapKey(byte[] fileKey, AsymmetricKeyParameter publicKey) throws PelladexCryptoException {
        OAEPEncoding oaep = oaep();
        oaep.init(true, new ParametersWithRandom(publicKey, RANDOM));
        try {
            return base64(oaep.processBlock(fileKey, 0, fileKey.length));
        } catch (InvalidCipherTextException e) {
            throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
        }
    }

    public static byte[] unwrapKey(String wrapped, AsymmetricKeyParameter privateKey) throws PelladexCryptoException {
        OAEPEncoding oaep = oaep();
        oaep.init(false, privateKey);
        try {
            byte[] bytes = Base64.getDecoder().decode(wrapped);
            return oaep.processBlock(bytes, 0, bytes.length);
        } catch (InvalidCipherTextException | IllegalArgumentException e) {
            throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
        }
    }

    public static byte[] random(int length) {
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    public static String base64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    public static byte[] unbase64(String text) throws PelladexCryptoException {
        try {
            return Base64.getDecoder().decode(text);
        } catch (IllegalArgumentException e) {
            throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
        }
    }

    /** Streams file contents through AES-256-GCM; the tag is handed over separately. */
    public static final class FileCipher {

        private final GCMModeCipher mCipher;
        private final boolean mEncrypt;

        public FileCipher(boolean encrypt, byte[] key, byte[] iv) {
            mEncrypt = encrypt;
            mCipher = gcm(encrypt, new KeyParameter(key), iv);
        }

        public byte[] update(byte[] data, int offset, int length) {
            byte[] out = new byte[mCipher.getUpdateOutputSize(length)];
            int n = mCipher.processBytes(data, offset, length, out, 0);
            return n == out.length ? out : Arrays.copyOf(out, n);
        }

        /** Encryption: returns the last ciphertext bytes; the tag is then in getTag(). */
        public byte[] finishEncryption() throws PelladexCryptoException {
            byte[] out = new byte[mCipher.getOutputSize(0)];
            try {
                int n = mCipher.doFinal(out, 0);
                return Arrays.copyOf(out, n - TAG_BITS / 8);
            } catch (InvalidCipherTextException e) {
                throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
            }
        }

        public byte[] getTag() {
            return mCipher.getMac();
        }

        /** Decryption: checks the tag and returns the last plain-text bytes (BAD_FILE_ERROR if damaged). */
        public byte[] finishDecryption(byte[] tag) throws PelladexCryptoException {
            if (mEncrypt) {
                throw new IllegalStateException("Not a decryption.");
            }
            byte[] last = update(tag, 0, tag.length);
            byte[] out = new byte[mCipher.getOutputSize(0)];
            try {
                int n = mCipher.doFinal(out, 0);
                byte[] all = new byte[last.length + n];
                System.arraycopy(last, 0, all, 0, last.length);
                System.arraycopy(out, 0, all, last.length, n);
                return all;
            } catch (InvalidCipherTextException e) {
                throw new PelladexCryptoException(PelladexCryptoCode.BAD_FILE_ERROR, e);
            }
        }
    }

    private static KeyParameter passwordKey(String password, byte[] salt) {
        PKCS5S2ParametersGenerator generator = new PKCS5S2ParametersGenerator(new SHA256Digest());
        generator.init(PBEParametersGenerator.PKCS5PasswordToUTF8Bytes(password.toCharArray()), salt, PBKDF2_ITERATIONS);
        return (KeyParameter) generator.generateDerivedParameters(256);
    }

    private static GCMModeCipher gcm(boolean encrypt, KeyParameter key, byte[] iv) {
        GCMModeCipher cipher = GCMBlockCipher.newInstance(AESEngine.newInstance());
        cipher.init(encrypt, new AEADParameters(key, TAG_BITS, iv));
        return cipher;
    }

    private static OAEPEncoding oaep() {
        return new OAEPEncoding(new RSABlindedEngine(), new SHA256Digest(), new SHA256Digest(), null);
    }
}
