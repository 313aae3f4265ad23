package security;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts short texts (a password, the PIN check) with a key derived from a password or seed:
 * PBKDF2 with a random 16-byte salt gives an AES-256 key, used in GCM mode with a random 12-byte
 * IV. The result is Base64 of salt + IV + ciphertext.
 */
public class Crypto {
    private static final int SALT = 16;
    private static final int IV = 12;
    private final SecureRandom random = new SecureRandom();

    public String encrypt(String text, String password) {
        byte[] bytes = new byte[SALT + IV];
        random.nextBytes(bytes);
        try {
            byte[] sealed = cipher(Cipher.ENCRYPT_MODE, password, bytes).doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = Arrays.copyOf(bytes, bytes.length + sealed.length);
            System.arraycopy(sealed, 0, result, bytes.length, sealed.length);
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives "" when the text was not encrypted with this password (or is no such text at all).
     */
    public String decrypt(String text, String password) {
        try {
            byte[] bytes = Base64.decode(text, Base64.NO_WRAP);
            if (bytes.length <= SALT + IV) {
                return "";
            }
            byte[] plain = cipher(Cipher.DECRYPT_MODE, password, bytes).doFinal(bytes, SALT + IV, bytes.length - SALT - IV);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return "";
        }
    }

    private static Cipher cipher(int mode, String password, byte[] saltAndIv) throws GeneralSecurityException {
        PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), Arrays.copyOf(saltAndIv, SALT), 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, saltAndIv, SALT, IV));
        return cipher;
    }
}
