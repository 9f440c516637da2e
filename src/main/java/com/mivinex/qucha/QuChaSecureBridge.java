/*
 * Keeps string values for WebView JavaScript in the SharedPreferences file "qucha_secure",
 * encrypted with an AES-256-GCM key held in the Android Keystore. key() loads that key, or creates
 * it on first use, and both seal and open call it. put stores Base64 of the IV followed by the
 * ciphertext with its tag. get reverses this and deletes any entry it cannot decrypt. Each
 * JavaScript method catches Throwable and reports failure as false or null instead of throwing.
 */
package com.mivinex.qucha;

import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.json.JSONArray;

public class QuChaSecureBridge {

    private static final String KEY_ALIAS = "qucha_secure_v1";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final String PREFS = "qucha_secure";
    /**
     * open assumes the first 12 bytes of a stored value are the GCM IV that seal wrote.
     */
    private static final int IV_BYTES = 12;
    /**
     * Length of the authentication tag that doFinal appends during seal and checks during open.
     */
    private static final int TAG_BITS = 128;

    private final SharedPreferences prefs;

    QuChaSecureBridge(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private SecretKey key() throws IOException, InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException {
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The AndroidKeyStore must be loaded, with no stream, before any alias can be queried.
        ks.load(null);
        // Reusing the existing key keeps earlier values decryptable; a newly generated key would
        // leave them unreadable.
        if (ks.containsAlias(KEY_ALIAS)) {
            return (SecretKey) ks.getKey(KEY_ALIAS, null);
        }
        KeyGenerator gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        // Randomized encryption is required, so callers cannot supply their own IV; seal lets the
        // cipher pick one and reads it back.
        gen.init(new KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .setRandomizedEncryptionRequired(true)
                .build());
        return gen.generateKey();
    }

    private String seal(String plain) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        c.init(Cipher.ENCRYPT_MODE, key());
        // The IV is only known after init; it is written out in clear so open can rebuild the GCM
        // parameters.
        byte[] iv = c.getIV();
        byte[] ct = c.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // IV first, then ciphertext with the tag; e.g. 5 UTF-8 bytes give 12 + 5 + 16 = 33 bytes,
        // which is 44 Base64 characters.
        byte[] combined = new byte[iv.length + ct.length];
        System.arraycopy(iv, 0, combined, 0, iv.length);
        System.arraycopy(ct, 0, combined, iv.length, ct.length);
        return Base64.encodeToString(combined, Base64.NO_WRAP);
    }

    private String open(String stored) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, CertificateException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] combined = Base64.decode(stored, Base64.NO_WRAP);
        // Rejects an empty or IV-only value; get catches this and drops the entry.
        if (combined.length <= IV_BYTES) {
            throw new IllegalArgumentException("cipher-too-short");
        }
        byte[] iv = new byte[IV_BYTES];
        byte[] ct = new byte[combined.length - IV_BYTES];
        System.arraycopy(combined, 0, iv, 0, IV_BYTES);
        System.arraycopy(combined, IV_BYTES, ct, 0, ct.length);
        Cipher c = Cipher.getInstance(TRANSFORMATION);
        // A tag mismatch, caused by altered data or a different key, makes doFinal throw instead
        // of returning text.
        c.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(TAG_BITS, iv));
        return new String(c.doFinal(ct), StandardCharsets.UTF_8);
    }

    @JavascriptInterface
    public boolean available() {
        try {
            // Probing the key may create it as a side effect.
            key();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public boolean put(String k, String v) {
        // Empty values are refused rather than stored; deletion goes through remove.
        if (k == null || k.isEmpty() || v == null || v.isEmpty()) return false;
        try {
            String stored = seal(v);
            return prefs.edit().putString(k, stored).commit();
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public String get(String k) {
        if (k == null || k.isEmpty()) return null;
        try {
            String stored = prefs.getString(k, null);
            if (stored == null || stored.isEmpty()) return null;
            return open(stored);
        } catch (Throwable t) {
            // An entry that cannot be opened is removed so later reads don't fail again; its value
            // is lost.
            try { prefs.edit().remove(k).commit(); } catch (Throwable ignored) {}
            return null;
        }
    }

    @JavascriptInterface
    public boolean remove(String k) {
        if (k == null || k.isEmpty()) return false;
        try {
            // Removes the ciphertext directly without touching the key, and commits synchronously.
            return prefs.edit().remove(k).commit();
        } catch (Throwable t) {
            return false;
        }
    }

    @JavascriptInterface
    public String keys() {
        // 只返回名称，不解密值。
        JSONArray arr = new JSONArray();
        try {
            for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
                // Lists every non-null entry of the file without decrypting it.
                if (e.getValue() != null) arr.put(e.getKey());
            }
        } catch (Throwable ignored) {}
        return arr.toString();
    }
}
