/*
 * Keeps one username/password pair in the app's default shared preferences and encrypts each value
 * with AES under a key derived from a per-device random value. The device value is created on
 * first use, stored Base64-encoded, and reused as the salt for key derivation on every encrypt and
 * decrypt call. Credentials stay in memory once set or loaded: store writes them out,
 * loadStoredCredentials reads them back, and clearStoredCredentials drops the in-memory copy and
 * the stored password.
 */
package ca.vallania.nee_vo.security;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class CredentialsManager {

    /**
     * Preference keys: the two credential entries hold Base64 ciphertext, and the device key entry
     * holds a Base64 raw AES key.
     */
    static final String CREDENTIAL_PASSWORD = "credentials_password";
    static final String CREDENTIAL_USERNAME = "credentials_username";
    static final String DEVICE_KEY = "credentials_key";
    static final String PREFS = "credentials";
    static final char[] SECRET_KEY = new char[]{ };

    private SharedPreferences mStore;
    private Credentials mCredentials;

    private SharedPreferences getStore() {
        return mStore;
    }

    public Credentials getCredentials() {
        return mCredentials;
    }

    public void setCredentials(Credentials credentials) {
        this.mCredentials = credentials;
    }

    public CredentialsManager(Context context) {
        mStore = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Returns true if credentials are already in memory or were decrypted from storage. A username
     * entry without the device key entry counts as nothing stored, and a missing password entry
     * leaves the password unset.
     */
    public boolean loadStoredCredentials() {

        if (mCredentials != null) return true;

        if (getStore().contains(DEVICE_KEY) && getStore().contains(CREDENTIAL_USERNAME)) {
            try {
                mCredentials = new Credentials();
                mCredentials.setUsername(decrypt(getStore().getString(CREDENTIAL_USERNAME, null)));
                if (getStore().contains(CREDENTIAL_PASSWORD)) {
                    mCredentials.setPassword(decrypt(getStore().getString(CREDENTIAL_PASSWORD, null)));
                }
            } catch (Exception e) {
                Log.e("CredentialsManager", e.getMessage());
                // The reset matters because mCredentials was assigned before decrypting, and
                // leaving it set would make the next call return true from the cache.
                clearStoredCredentials();
                return false;
            }
            return true;
        } else {
            return false;
        }
    }

    public void clearStoredCredentials() {
        mCredentials = null;
        // Only the password entry is removed, so the username and device key stay and a later
        // loadStoredCredentials can still restore the username.
        getStore().edit().remove(CREDENTIAL_PASSWORD).apply();
    }

    public void store() {
        if (mCredentials == null) return;

        try {
            // A null username or password makes encrypt throw before apply is reached, so nothing
            // is written and the failure is only logged.
            getStore().edit().putString(CREDENTIAL_USERNAME, encrypt(getCredentials().getUsername())).putString(CREDENTIAL_PASSWORD, encrypt(getCredentials().getPassword())).apply();
        } catch (Exception e) {
            Log.e("CredentialsManager", e.getMessage());
        }
    }

    private SecretKey getDeviceKey() throws NoSuchAlgorithmException, InvalidKeySpecException {

        // The key is created lazily, and apply updates the in-memory preferences at once, so the
        // read below already sees it.
        if (!getStore().contains(DEVICE_KEY)) {
            String key = generateDeviceKey();
            getStore().edit().putString(DEVICE_KEY, key).apply();
        }

        // The stored random bytes serve as the key-derivation salt, not directly as the AES key.
        return generateKey(Base64.decode(getStore().getString(DEVICE_KEY, null), Base64.NO_WRAP));
    }

    private String encrypt(String plainText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.ENCRYPT_MODE, getDeviceKey());
        // Uses the platform default charset, and decrypt decodes with the same one, so the two
        // must stay matched.
        return Base64.encodeToString(aes.doFinal(plainText.getBytes()), Base64.NO_WRAP);
    }

    private String decrypt(String encryptedText) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, InvalidKeyException {
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, getDeviceKey());
        return new String(aes.doFinal(Base64.decode(encryptedText, Base64.NO_WRAP)));
    }

    public static String generateDeviceKey() throws NoSuchAlgorithmException {
        SecureRandom random = new SecureRandom();
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        // A 256-bit key from a fresh SecureRandom, encoded with NO_WRAP to match the NO_WRAP
        // decode in getDeviceKey.
        generator.init(256, random);
        String encoded = Base64.encodeToString(generator.generateKey().getEncoded(), Base64.NO_WRAP);
        return encoded;
    }

    public static SecretKey generateKey(byte[] salt) throws NoSuchAlgorithmException, InvalidKeySpecException {
       // Derives a 256-bit key with 50 iterations, and the same salt always gives the same key,
       // which is what lets decrypt recover what encrypt wrote.
       return SecretKeyFactory.getInstance("").generateSecret(new PBEKeySpec(SECRET_KEY, salt, 50, 256));
    }

}
