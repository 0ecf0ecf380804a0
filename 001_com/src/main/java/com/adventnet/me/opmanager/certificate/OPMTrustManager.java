/*
 * Checks certificate chains against the truststore file that OPMCertificateManager names,
 * delegating to the platform's default X509 trust manager built from that file. getDelegate
 * rebuilds that delegate on first use and whenever the file's modification time differs from the
 * one last loaded. An edited store therefore takes effect at the next check, and all three
 * interface methods go through it.
 */
package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.opmanager.utils.OpManagerLogger;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts the servers whose certificates (or their issuers) stand in the server's truststore
 * (OPMCertificateManager's: the CA certificates and those added by the users). The truststore is
 * read again whenever its file changes.
 */
public class OPMTrustManager implements X509TrustManager
{
	private static OPMTrustManager trustManager = null;
	private X509TrustManager delegate = null;
	/**
	 * Modification time of the store when the delegate was built; -1 never equals a file time,
	 * which forces the first load.
	 */
	private long loadedAt = -1;

	private OPMTrustManager()
	{
	}

	public static synchronized OPMTrustManager getInstance()
	{
		if(trustManager == null)
		{
			trustManager = new OPMTrustManager();
		}
		return trustManager;
	}

	private synchronized X509TrustManager getDelegate() throws CertificateException
	{
		OPMCertificateManager certManager = OPMCertificateManager.getInstance();
		File store = new File(certManager.getTrustStorePath());
		// Example: loaded at time T; after the file is rewritten its time is T2, which differs, so
		// the next check reloads. A missing file reports 0 and loads an empty keystore, and that
		// then keeps matching until the file appears.
		if(delegate == null || store.lastModified() != loadedAt)
		{
			try
			{
				KeyStore keyStore = KeyStore.getInstance("JKS");	//No I18N
				if(store.exists())
				{
					try(FileInputStream in = new FileInputStream(store))
					{
						keyStore.load(in, certManager.getTrustStorePass().toCharArray());
					}
				}
				else
				{
					keyStore.load(null, null);
				}
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				factory.init(keyStore);
				for(TrustManager tm : factory.getTrustManagers())
				{
					if(tm instanceof X509TrustManager)
					{
						delegate = (X509TrustManager) tm;
					}
				}
				loadedAt = store.lastModified();
			}
			catch(Exception e)
			{
				OpManagerLogger.printErr(1, "OPMTrustManager: cannot read the truststore", e);	//No I18N
				// On failure loadedAt is left unchanged, so the next call tries the load again.
				throw new CertificateException("The truststore cannot be read", e);	//No I18N
			}
		}
		return delegate;
	}

	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		getDelegate().checkClientTrusted(chain, authType);
	}

	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		getDelegate().checkServerTrusted(chain, authType);
	}

	public X509Certificate[] getAcceptedIssuers()
	{
		try
		{
			return getDelegate().getAcceptedIssuers();
		}
		catch(CertificateException e)
		{
			// An unreadable store yields no accepted issuers rather than an error, since this
			// method cannot throw CertificateException.
			return new X509Certificate[0];
		}
	}
}
