package com.adventnet.me.opmanager.certificate;

import com.adventnet.me.itom.framework.ITOMSecurityUtil;
import com.adventnet.me.opmanager.utils.OpManagerLogger;
import com.adventnet.nms.util.FileConstants;
import com.adventnet.nms.util.PureUtils;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HexFormat;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The server's certificates: the truststore of the outside servers it trusts (conf/OpManager/truststore,
 * its password the module key "OPM_TRUSTSTORE") and the keystore of its own web server.
 */
public class OPMCertificateManager
{
	private static OPMCertificateManager manager = null;
	private static final String TRUSTSTORE_KEY_MODULE = "OPM_TRUSTSTORE";	//No I18N
	private static final String CACERTS_PREFIX = "cacerts_";	//No I18N

	public static synchronized OPMCertificateManager getInstance()
	{
		if(manager == null)
		{
			manager = new OPMCertificateManager();
		}
		return manager;
	}

	public String getTrustStorePath()
	{
		return FileConstants.OPMANAGER_TRUSTSTORE;
	}

	public String getTrustStorePass() throws Exception
	{
		return ITOMSecurityUtil.getInstance().getModuleSpecificEARKey(TRUSTSTORE_KEY_MODULE);
	}

	private OPMKeystore openTrustStore() throws Exception
	{
		new File(getTrustStorePath()).getParentFile().mkdirs();
		return new OPMKeystore(getTrustStorePath(), getTrustStorePass(), "JKS");	//No I18N
	}

	private static String aliasOf(Certificate cert) throws Exception
	{
		String name = (cert instanceof X509Certificate) ? ((X509Certificate) cert).getSubjectX500Principal().getName() : cert.getType();
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(cert.getEncoded());	//No I18N
		return name.replaceAll("[^A-Za-z0-9=.,-]", "_") + "_" + HexFormat.of().formatHex(digest, 0, 8);
	}

	/** Adds the certificates to the truststore (each once). */
	public synchronized void addTrustedCertificates(Certificate[] certs) throws Exception
	{
		OPMKeystore trustStore = openTrustStore();
		for(Certificate cert : certs)
		{
			if(!trustStore.contains(cert))
			{
				trustStore.setCertificateEntry(aliasOf(cert), cert);
			}
		}
		trustStore.saveKeystore();
		OpManagerLogger.printLog(2, "OPMCertificateManager: " + certs.length + " certificate(s) trusted");	//No I18N
	}

	/** Copies the Java runtime's CA certificates into the truststore (aliases "cacerts_..."). */
	public synchronized void populateTruststoreWithCACerts()
	{
		try
		{
			File cacerts = new File(System.getProperty("java.home"), "lib" + File.separator + "security" + File.separator + "cacerts");	//No I18N
			KeyStore ca = KeyStore.getInstance(KeyStore.getDefaultType());
			try(java.io.FileInputStream in = new java.io.FileInputStream(cacerts))
			{
				ca.load(in, null);
			}
			OPMKeystore trustStore = openTrustStore();
			for(Enumeration<String> e = ca.aliases(); e.hasMoreElements();)
			{
				String alias = e.nextElement();
				Certificate cert = ca.getCertificate(alias);
				if(cert != null && !trustStore.containsAlias(CACERTS_PREFIX + alias))
				{
					trustStore.setCertificateEntry(CACERTS_PREFIX + alias, cert);
				}
			}
			trustStore.saveKeystore();
		}
		catch(Exception e)
		{
			OpManagerLogger.printErr(1, "OPMCertificateManager: cannot copy the CA certificates", e);	//No I18N
		}
	}

	/**
	 * Fetches the certificate chain the https server at the URL presents and trusts it; with
	 * trustChain false only the server's own certificate is kept. A plain http address presents none.
	 */
	public void trustCertificateFromURL(String url, boolean trustChain) throws IOException, Exception
	{
		if(!url.toLowerCase().startsWith("https:"))	//No I18N
		{
			return;
		}
		final List<Certificate> seen = new ArrayList<Certificate>();
		SSLContext context = SSLContext.getInstance("TLS");	//No I18N
		context.init(null, new TrustManager[] {new X509TrustManager()
		{
			public void checkClientTrusted(X509Certificate[] chain, String authType)
			{
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType)
			{
				for(X509Certificate c : chain)
				{
					seen.add(c);
				}
			}

			public X509Certificate[] getAcceptedIssuers()
			{
				return new X509Certificate[0];
			}
		}}, null);
		HttpsURLConnection con = (HttpsURLConnection) new URL(url).openConnection();
		con.setSSLSocketFactory(context.getSocketFactory());
		con.setHostnameVerifier((host, session) -> true);
		con.setConnectTimeout(30000);
		con.setReadTimeout(30000);
		try
		{
			con.connect();
		}
		finally
		{
			con.disconnect();
		}
		if(seen.isEmpty())
		{
			throw new IOException("No certificate was presented by " + url);	//No I18N
		}
		addTrustedCertificates(trustChain ? seen.toArray(new Certificate[0]) : new Certificate[] {seen.get(0)});
	}

	/**
	 * Makes a self-signed key pair for the web server's keystore (conf/OpManager/keystore) with the
	 * Java runtime's keytool, for this host's names, and trusts its certificate (the server's own
	 * links to its web server); replace makes a new one even when the keystore already holds one.
	 */
	public synchronized void enableSSLWithSelfSignedCerts(boolean replace) throws Exception
	{
		File keystore = new File(PureUtils.rootDir + File.separator + "conf" + File.separator + "OpManager" + File.separator + "keystore");	//No I18N
		if(keystore.exists() && !replace)
		{
			return;
		}
		keystore.getParentFile().mkdirs();
		keystore.delete();
		String pass = ITOMSecurityUtil.getInstance().getModuleSpecificEARKey("OPM_KEYSTORE");	//No I18N
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin" + File.separator + "keytool").getPath(),
				"-genkeypair", "-alias", "tomcat", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",	//No I18N
				"-dname", "CN=" + java.net.InetAddress.getLocalHost().getCanonicalHostName(),	//No I18N
				"-ext", "SAN=dns:" + java.net.InetAddress.getLocalHost().getCanonicalHostName() + ",dns:" + java.net.InetAddress.getLocalHost().getHostName() + ",dns:localhost,ip:127.0.0.1",	//No I18N
				"-keystore", keystore.getAbsolutePath(), "-storetype", "PKCS12", "-storepass", pass, "-keypass", pass);	//No I18N
		pb.redirectErrorStream(true);
		Process p = pb.start();
		String output = new String(p.getInputStream().readAllBytes());
		if(p.waitFor() != 0)
		{
			throw new IOException("keytool failed: " + output);	//No I18N
		}
		KeyStore made = KeyStore.getInstance("PKCS12");	//No I18N
		try(java.io.FileInputStream in = new java.io.FileInputStream(keystore))
		{
			made.load(in, pass.toCharArray());
		}
		addTrustedCertificates(new Certificate[] {made.getCertificate("tomcat")});	//No I18N
		OpManagerLogger.printLog(1, "OPMCertificateManager: self-signed certificate made in " + keystore);	//No I18N
	}
}
