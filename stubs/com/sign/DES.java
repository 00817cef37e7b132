// Stand-in for the com.sign DES helper (not served by any registry): hands on to javax.crypto DES.
package com.sign;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    /**
     * DES (ECB, PKCS5 padding) over data with the first 8 bytes of key.
     * mode 1 encrypts; any other mode decrypts.
     */
    public byte[] DesEncrypt(byte[] key, byte[] data, int mode) throws Exception {
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(mode == 1 ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(data);
    }
}
