/*
 * Decrypts Base64 text with AES in CBC mode and PKCS5 padding. The 256-bit key comes from hashing
 * the passphrase's US-ASCII bytes with SHA-256, and decrypt calls sha256Key before it builds the
 * cipher.
 */
package app.activation;

import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

    // AES/CBC with an all-zero IV; the key is the SHA-256 digest of the passphrase
    public String decrypt(String passphrase, String content) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        // Sixteen bytes is the AES block size, which is the IV length CBC requires.
        byte[] iv = new byte[16];

        byte[] key = sha256Key(passphrase);

        // The content must be Base64; DEFAULT mode accepts line breaks in the input.
        byte[] encrypted = android.util.Base64.decode(content,android.util.Base64.DEFAULT);

        IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, ivParameterSpec);

        byte[] original = cipher.doFinal(encrypted);
        // trim strips leading and trailing characters up to U+0020, so whitespace or control
        // padding around the plaintext is dropped.
        return new String(original).trim();
    }

    public final byte[] sha256Key(String passphrase)throws NoSuchAlgorithmException {
        byte[] key = passphrase.getBytes(StandardCharsets.US_ASCII);

        // An empty passphrase gives zero bytes and is rejected here with an AssertionError. A null
        // passphrase fails earlier, in getBytes, with a NullPointerException.
        if (key == null || key.length <= 0)
            throw new AssertionError("Object cannot be null");

        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(key);
        byte[] hashedKey = digest.digest();

        // A SHA-256 digest is exactly 32 bytes, so the copy takes the whole hash and gives an
        // AES-256 key.
        byte[] keyLength256 = new byte[32];
        System.arraycopy(hashedKey, 0, keyLength256, 0, 32);
        return keyLength256;
    }


}
