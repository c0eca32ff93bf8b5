package com.rh.utils;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the cached JSON kept in preferences. The AES key is derived from the password and salt
 * with PBKDF2, so only the same pair can read a text back. AES/GCM authenticates the text: a wrong
 * password (another user) or a changed text makes decrypt throw instead of returning garbage.
 * The stored form is Base64 (no line breaks) of a random 12-byte IV followed by the cipher text
 * and its tag.
 */
public class EncryptUtils {

  private static final String KEY_ALGORITHM = "PBKDF2WithHmacSHA1";
  private static final String CIPHER = "AES/GCM/NoPadding";
  private static final int ITERATIONS = 1000;
  private static final int KEY_BITS = 256;
  private static final int IV_BYTES = 12;
  private static final int TAG_BITS = 128;

  /**
   * A null password (no user registered yet) is used as an empty one.
   */
  public static String encrypt(String password, String salt, String plain)
      throws GeneralSecurityException, UnsupportedEncodingException {
    byte[] iv = new byte[IV_BYTES];
    new SecureRandom().nextBytes(iv);

    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.ENCRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, iv));
    byte[] encrypted = cipher.doFinal(plain.getBytes("UTF-8"));

    byte[] out = new byte[iv.length + encrypted.length];
    System.arraycopy(iv, 0, out, 0, iv.length);
    System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
    return Base64.encodeToString(out, Base64.NO_WRAP);
  }

  /**
   * Throws a GeneralSecurityException (AEADBadTagException) when the password or salt differ from
   * those used to encrypt, or when the text was altered.
   */
  public static String decrypt(String password, String salt, String cipherText)
      throws GeneralSecurityException, UnsupportedEncodingException {
    byte[] in = Base64.decode(cipherText, Base64.NO_WRAP);

    Cipher cipher = Cipher.getInstance(CIPHER);
    cipher.init(Cipher.DECRYPT_MODE, key(password, salt), new GCMParameterSpec(TAG_BITS, in, 0, IV_BYTES));
    byte[] plain = cipher.doFinal(in, IV_BYTES, in.length - IV_BYTES);
    return new String(plain, "UTF-8");
  }

  private static SecretKey key(String password, String salt)
      throws GeneralSecurityException, UnsupportedEncodingException {
    char[] chars = password == null ? new char[0] : password.toCharArray();
    PBEKeySpec spec = new PBEKeySpec(chars, salt.getBytes("UTF-8"), ITERATIONS, KEY_BITS);
    byte[] keyBytes = SecretKeyFactory.getInstance(KEY_ALGORITHM).generateSecret(spec).getEncoded();
    spec.clearPassword();
    return new SecretKeySpec(keyBytes, "AES");
  }
}
