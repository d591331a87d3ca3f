/*
 * Keeps one X25519 key pair per scope string and reuses it on later calls and runs.
 * loadOrCreateKeyPair first gets or makes the keystore AES key. It then either decrypts the stored
 * private key for the scope, or generates a new pair, seals the private half and writes the record
 * before returning it. The public key is stored in the clear beside the IV, so only the private
 * half depends on the keystore key.
 */
package com.cyrizo.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * One X25519 key pair per scope, kept across runs in the app's preferences. The private key is
 * stored sealed with an AES-GCM key that never leaves the Android keystore.
 */
final class WireGuardKeyStore {
    private static final String PREFERENCES = "com.cyrizo.sdk.wireguard_keys";
    private static final String WRAPPING_KEY_ALIAS = "com.cyrizo.sdk.wireguard_key_wrap";

    /**
     * Holds the raw keys, keeping the caller's arrays as they are.
     */
    static final class KeyPair {
        final byte[] publicKey;
        final byte[] privateKey;

        KeyPair(byte[] publicKey, byte[] privateKey) {
            this.publicKey = publicKey;
            this.privateKey = privateKey;
        }
    }

    private final SharedPreferences preferences;

    WireGuardKeyStore(Context context) {
        preferences = context.getApplicationContext()
                .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Stored as "public.iv.sealed-private", each in unwrapped Base64. Raw keys are the last 32
     * bytes of the X.509 and PKCS#8 encodings.
     */
    synchronized KeyPair loadOrCreateKeyPair(String scope)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException,
            UnrecoverableKeyException, CertificateException, BadPaddingException,
            IllegalBlockSizeException, NoSuchPaddingException {
        // The wrapping key is needed on both paths, for decryption as well as sealing, and it is
        // created on the first call.
        SecretKey wrappingKey = loadOrCreateWrappingKey();
        // Because the method is synchronized on this instance, two of its threads cannot both miss
        // the record and store different pairs for one scope.
        String stored = preferences.getString(scope, null);
        if (stored != null) {
            // Standard Base64 never contains a dot, so splitting on a literal dot keeps the three
            // parts apart.
            String[] parts = stored.split("\\.");
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // This uses a 128-bit GCM tag. If the IV or sealed bytes were altered, or the keystore
            // key replaced, doFinal fails the tag check and throws AEADBadTagException, a
            // BadPaddingException.
            cipher.init(Cipher.DECRYPT_MODE, wrappingKey,
                    new GCMParameterSpec(128, Base64.decode(parts[1], Base64.NO_WRAP)));
            return new KeyPair(Base64.decode(parts[0], Base64.NO_WRAP),
                    cipher.doFinal(Base64.decode(parts[2], Base64.NO_WRAP)));
        }
        // The type is fully qualified because the nested KeyPair shadows the JDK one.
        java.security.KeyPair generated = KeyPairGenerator.getInstance("X25519").generateKeyPair();
        byte[] publicKey = lastBytes(generated.getPublic().getEncoded());
        byte[] privateKey = lastBytes(generated.getPrivate().getEncoded());
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher picks a random one. getIV reads it back so it can be
        // stored for decryption.
        cipher.init(Cipher.ENCRYPT_MODE, wrappingKey);
        // The 32-byte private key seals to 48 bytes: the ciphertext plus the 16-byte tag.
        byte[] sealed = cipher.doFinal(privateKey);
        // commit writes synchronously, so the record is on disk before the new pair is returned.
        preferences.edit().putString(scope, Base64.encodeToString(publicKey, Base64.NO_WRAP)
                + "." + Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP)
                + "." + Base64.encodeToString(sealed, Base64.NO_WRAP)).commit();
        return new KeyPair(publicKey, privateKey);
    }

    private static SecretKey loadOrCreateWrappingKey()
            throws IOException, InvalidAlgorithmParameterException, KeyStoreException,
            NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException,
            CertificateException {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Keystore entries take no password. A missing alias yields null, which leads to
        // generating the key.
        SecretKey key = (SecretKey) store.getKey(WRAPPING_KEY_ALIAS, null);
        if (key != null) {
            return key;
        }
        KeyGenerator generator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Restricting the key to GCM with no padding, for encrypt and decrypt, matches the
        // AES/GCM/NoPadding transform used above. The keystore refuses the key for anything else.
        generator.init(new KeyGenParameterSpec.Builder(WRAPPING_KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return generator.generateKey();
    }

    private static byte[] lastBytes(byte[] encoded) {
        // Takes the trailing 32 bytes; for a 44-byte encoding that is copyOfRange(12, 44).
        return Arrays.copyOfRange(encoded, encoded.length - 32, encoded.length);
    }
}
