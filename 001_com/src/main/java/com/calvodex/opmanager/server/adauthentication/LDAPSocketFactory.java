/*
 * Socket factory for SSL LDAP connections. Every method hands the call to the JVM's default
 * SSLSocketFactory, so the sockets follow the process-wide SSL settings.
 */
package com.calvodex.opmanager.server.adauthentication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The socket factory the LDAP (JNDI) connections over SSL use: sockets from the server's SSL
 * settings (its trust store).
 */
public class LDAPSocketFactory extends SocketFactory
{
	/**
	 * Taken once per factory instance from SSLSocketFactory.getDefault().
	 */
	public SSLSocketFactory socketFactory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/**
	 * JNDI calls this static getDefault when a socket factory class is named in the LDAP
	 * environment. Each call returns a new instance.
	 */
	public static SocketFactory getDefault()
	{
		return new LDAPSocketFactory();
	}

	/**
	 * Returns an unconnected socket, which JNDI connects itself, for example to apply a connect
	 * timeout.
	 */
	public Socket createSocket() throws IOException
	{
		return socketFactory.createSocket();
	}

	public Socket createSocket(String host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
	{
		return socketFactory.createSocket(host, port, localHost, localPort);
	}

	public Socket createSocket(InetAddress host, int port) throws IOException
	{
		return socketFactory.createSocket(host, port);
	}

	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
	{
		return socketFactory.createSocket(address, port, localAddress, localPort);
	}
}
