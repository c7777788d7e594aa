/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. Both directions derive the same 16-byte array from the key string and use it as
 * both the AES key and the IV. A value can therefore only be decrypted with a key string whose
 * first 16 UTF-8 bytes match those used to encrypt it.
 */
package ca.valdelix.android.vod.helper;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

    public static String encrypt(String key, String value) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = value.getBytes("UTF-8");
        byte [] key16bit = deriveKey(key);
        
        byte[] encrypted = encryptAes(bytes, key16bit, key16bit);
        
        // Base64.DEFAULT inserts line breaks every 76 characters and ends with a newline; decrypt
        // accepts that form.
        return Base64.encodeToString(encrypted, Base64.DEFAULT);
    }
    
    private static byte[] deriveKey(String key) throws UnsupportedEncodingException {
    	// the first 16 bytes of the key, zero-padded when shorter
    	byte[] key16bit= new byte[16];
    	byte[] keyBytes = key.getBytes("UTF-8");
    	// Copies at most 16 bytes, e.g. key "abc" gives 3 key bytes followed by 13 zeros, and any
    	// bytes past the sixteenth are ignored; multi-byte characters take several of the 16
    	// slots.
    	System.arraycopy(keyBytes, 0, key16bit, 0, Math.min(keyBytes.length, key16bit.length));
    	return key16bit;
    }
    
    private static byte[] decryptAes(byte[] data, byte [] key, byte [] iv) throws InvalidAlgorithmParameterException,
    		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
    		IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher
                .getInstance("AES/CBC/PKCS5Padding");
        
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key,
                "AES"), new IvParameterSpec(iv));
        // Throws BadPaddingException when the padding does not check out, as a mismatched key
        // usually causes.
        return cipher.doFinal(data);
    }
    public static String decrypt(String key, String value) throws UnsupportedEncodingException,
            InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        byte [] key16bit = deriveKey(key);
        // Decrypted bytes are decoded as UTF-8, matching encrypt's encoding.
        return new String(decryptAes(bytes, key16bit, key16bit),"UTF-8");
    }
    
    private static byte[] encryptAes(byte[] data, byte [] key, byte [] iv) throws InvalidAlgorithmParameterException,
    		InvalidKeyException, NoSuchAlgorithmException, BadPaddingException,
    		IllegalBlockSizeException, NoSuchPaddingException {
        Cipher cipher = Cipher
                .getInstance("AES/CBC/PKCS5Padding");
        
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key,
                "AES"), new IvParameterSpec(iv));
        return cipher.doFinal(data);
    }
}
