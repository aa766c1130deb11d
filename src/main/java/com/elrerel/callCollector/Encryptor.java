package com.elrerel.callCollector;

import android.util.Base64;

import com.elrerel.defaultClasses.DefaultValues;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (CBC, PKCS5 padding) with the key of DefaultValues. The encrypted form is Base64 text of
 * a random 16-byte IV followed by the cipher text, so it can stand in a file or a form field.
 */
public class Encryptor
{
    /**
     * CBC needs a fresh IV for each text, so the IV is kept with the cipher text rather than in
     * the key.
     */
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final int IV_LENGTH = 16;

    public static String encryptDataStringInStringOut(String plainData)
    {
        try
        {
            // A new random IV on every call makes the same text encrypt differently each time.
            byte[] iv = new byte[IV_LENGTH];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new IvParameterSpec(iv));
            byte[] encrypted = cipher.doFinal(plainData.getBytes(StandardCharsets.UTF_8));

            // Example: a 5-byte text pads to one 16-byte block, so result is 32 bytes and the
            // Base64 text 44 characters.
            byte[] result = new byte[IV_LENGTH + encrypted.length];
            System.arraycopy(iv, 0, result, 0, IV_LENGTH);
            System.arraycopy(encrypted, 0, result, IV_LENGTH, encrypted.length);
            // NO_WRAP keeps the text on one line, with no line breaks inside a form field.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        }
        catch (GeneralSecurityException e)
        {
            // Only a missing algorithm or an unusable key lands here, and the caller cannot
            // correct either.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Throws IllegalArgumentException when the text is not the encrypted form made above.
     */
    public static byte[] decryptDataStringInByteOut(String encryptedData)
    {
        try
        {
            byte[] data = Base64.decode(encryptedData, Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            // The first 16 bytes are the IV; a decoded text shorter than that fails here.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new IvParameterSpec(data, 0, IV_LENGTH));
            return cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    private static SecretKeySpec getKey()
    {
        return new SecretKeySpec(DefaultValues.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES");
    }
}
