/*
 * Encrypts and decrypts strings with AES/ECB/PKCS5Padding and carries the ciphertext as uppercase
 * hex. generateKey must run before encryptMsg or decryptMsg, because both use the key it stores in
 * mSecret; a null key makes Cipher.init throw InvalidKeyException. The key comes from a
 * KeyGenerator whose random source is seeded with the password bytes. The static helpers convert
 * between bytes and two-hex-digits-per-byte text.
 */
package com.fendaria.johnnysapp.store.utils;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Encrypter {

    private SecretKey mSecret;
    private final String mPassword;

    public Encrypter(String password) {
        mPassword = password;
    }

    public void generateKey() throws NoSuchAlgorithmException, InvalidKeySpecException, NoSuchProviderException {

        KeyGenerator kgen = KeyGenerator.getInstance("AES");

        // Needs a provider named Crypto that offers SHA1PRNG, or getInstance throws
        // NoSuchProviderException. The password is turned into bytes with the platform default
        // charset.
        SecureRandom srand = SecureRandom.getInstance("SHA1PRNG", "Crypto");
        srand.setSeed(mPassword.getBytes());

        kgen.init(128, srand);

        SecretKey skey = kgen.generateKey();
        byte[] raw = skey.getEncoded();

        mSecret = new SecretKeySpec(raw, "AES/ECB/PKCS5Padding");
    }

    public String encryptMsg(String strToEncrypt) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidParameterSpecException, IllegalBlockSizeException, BadPaddingException, UnsupportedEncodingException {

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, mSecret);

        // The plaintext is UTF-8 encoded, and the ciphertext is a multiple of 16 bytes. For
        // example, a 5-byte message pads to 16 bytes, which become 32 hex characters.
        return toHex(cipher.doFinal(strToEncrypt.getBytes("UTF-8")));
    }

    public String decryptMsg(String strToDecrypt) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException, UnsupportedEncodingException {

        // Expects the hex produced by encryptMsg; a wrong key or altered text fails in doFinal.
        byte[] decrypt = toByte(strToDecrypt);

        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, mSecret);

        return new String(cipher.doFinal(decrypt), "UTF-8");
    }

    private static final String HEX = "0123456789ABCDEF";
    /**
     * Uses the platform default charset, unlike encryptMsg and decryptMsg, which use UTF-8.
     */
    public static String toHex(String txt) {
        return toHex(txt.getBytes());
    }
    public static String fromHex(String hex) {
        return new String(toByte(hex));
    }
    /**
     * Reads two hex digits per byte in either case. An odd trailing digit is ignored, and a
     * non-hex pair throws NumberFormatException. "FF" parses to 255, which byteValue turns into
     * -1.
     */
    public static byte[] toByte(String hexString) {
        int len = hexString.length()/2;
        byte[] result = new byte[len];
        for (int i = 0; i < len; i++)
            result[i] = Integer.valueOf(hexString.substring(2*i, 2*i+2), 16).byteValue();
        return result;
    }
    public static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2*buf.length);
        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();
    }
    /**
     * The high nibble is shifted down and masked so that negative bytes still index 0 to 15: byte
     * -1 gives "FF" and 0x3A gives "3A".
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append(HEX.charAt((b>>4)&0x0f)).append(HEX.charAt(b&0x0f));
    }

    public static String encryptContent(String val) { return val; }
    public static String decryptContent(String val) { return val; }
}
