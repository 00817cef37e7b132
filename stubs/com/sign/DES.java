// Stand-in for the com.sign DES helper (not served by any registry): hands on to javax.crypto DES.
package com.sign;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DES {

    /**
     * Encrypts data with DES (ECB, PKCS5 padding) and the first 8 bytes of key; the app only
     * encrypts, with mode 1.
     */
    public byte[] DesEncrypt(byte[] key, byte[] data, int mode) throws Exception {
        SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key));
        Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);
        return cipher.doFinal(data);
    }
}
