/*
 * Wraps a java.security.KeyStore that is bound to one file path and one password. The password
 * both loads and stores the file and protects the private-key entries. The constructor loads the
 * file if it exists and otherwise starts with an empty in-memory store. Changes reach disk only
 * when saveKeystore writes the whole store back to the same path. A null password is passed on as
 * null char arrays throughout.
 */
package com.adventnet.me.opmanager.certificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Enumeration;

public class OPMKeystore {

    private String keystorePath;
    private String password;
    private String type;

    private KeyStore keyStore;

    public OPMKeystore(String keystorePath, String password, String type)
            throws KeyStoreException, NoSuchAlgorithmException, CertificateException, FileNotFoundException, IOException {
        this.keystorePath = keystorePath;
        this.password = password;
        this.type = type;

        keyStore = KeyStore.getInstance(type);

        File keystoreFile = new File(keystorePath);
        // A missing file still needs load(null, null), because KeyStore methods throw on a store
        // that was never loaded.
        if (keystoreFile.exists()) {
            try (FileInputStream in = new FileInputStream(keystorePath)) {
                keyStore.load(in, (password == null) ? null : password.toCharArray());
            }
        } else {
            keyStore.load(null, null);
        }
    }

    public OPMKeystore(String keystorePath, String password) throws KeyStoreException, NoSuchAlgorithmException,
            CertificateException, FileNotFoundException, IOException {
        this(keystorePath, password, KeyStore.getDefaultType());
    }

    public static OPMKeystore openKeystoreFile(String keystoreFile, String keystorePass) {
        OPMKeystore keystore = null;
        // The types are tried in order, and a load failure moves on to the next one; null is
        // returned if all three fail. A missing file succeeds at once as an empty JKS store.
        String[] types = new String[] { "JKS", "PKCS12", KeyStore.getDefaultType() };
        for (String keystoreType : types) {
            try {
                keystore = new OPMKeystore(keystoreFile, keystorePass, keystoreType);
                break;
            } catch (Exception e) {
                //Ignore this exception
            }
        }
        return keystore;
    }

    public void setKeyEntry(String alias, PrivateKey key, Certificate... chain) throws KeyStoreException {
        // Each key entry is protected with the store password, which getKey relies on to recover
        // it.
        keyStore.setKeyEntry(alias, key, (password == null) ? null : password.toCharArray(), chain);
    }

    public void setCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        keyStore.setCertificateEntry(alias, cert);
    }

    public Certificate getCertificate(String alias) throws KeyStoreException {
        return keyStore.getCertificate(alias);
    }

    public void saveKeystore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException,
            FileNotFoundException, IOException {
        // Opening the stream truncates the existing file before the store is written.
        try (FileOutputStream out = new FileOutputStream(keystorePath)) {
            keyStore.store(out, (password == null) ? null : password.toCharArray());
        }
    }

    public boolean containsAlias(String alias) throws KeyStoreException {
        return keyStore.containsAlias(alias);
    }

    public PrivateKey getKey(String alias) throws UnrecoverableKeyException, KeyStoreException, NoSuchAlgorithmException {
        // Returns null for an unknown alias or a certificate-only alias; any key that is not a
        // PrivateKey fails the cast.
        return (PrivateKey) keyStore.getKey(alias, (password == null) ? null : password.toCharArray());
    }

    public void deleteEntry(String alias) throws KeyStoreException {
        keyStore.deleteEntry(alias);
    }

    public Certificate[] getCertificateChain(String alias) throws KeyStoreException {
        return keyStore.getCertificateChain(alias);
    }

    public Enumeration<String> getAliases() throws KeyStoreException {
        return keyStore.aliases();
    }

    public boolean contains(Certificate cert) throws KeyStoreException {
        // Matches a trusted certificate entry or the first certificate of a key entry's chain.
        return (keyStore.getCertificateAlias(cert) != null);
    }

    public boolean isKeyEntry(String alias) throws KeyStoreException {
        return keyStore.isKeyEntry(alias);
    }

    public boolean isCertificateEntry(String alias) throws KeyStoreException {
        return keyStore.isCertificateEntry(alias);
    }

    /**
     * Removes entries from memory only; saveKeystore must follow for the file to change.
     */
    public void emptyKeystore() throws KeyStoreException {
        // copy the aliases first, deleting while enumerating the live view fails
        for (String alias : Collections.list(keyStore.aliases())) {
            keyStore.deleteEntry(alias);
        }
    }
}
