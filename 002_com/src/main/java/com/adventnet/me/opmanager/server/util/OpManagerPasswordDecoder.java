package com.adventnet.me.opmanager.server.util;

import com.zoho.framework.utils.crypto.CryptoUtil;

/**
 * Encrypts the passwords of stored credentials and turns them back, with the server's crypt key.
 */
public class OpManagerPasswordDecoder {

    private static final int CRYPT_TYPE = 2;

    public OpManagerPasswordDecoder() {
    }

    public String encrypt(String password) throws Exception {
        return CryptoUtil.encrypt(password, CRYPT_TYPE);
    }

    public String decrypt(String encrypted) throws Exception {
        return CryptoUtil.decrypt(encrypted, CRYPT_TYPE);
    }
}
