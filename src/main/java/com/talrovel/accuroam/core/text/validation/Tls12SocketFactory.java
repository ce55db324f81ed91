/*
 * Wraps the platform's default TLS socket factory so that every SSL socket it hands out is limited
 * to the TLSv1.2 protocol. enableTls12 installs such a factory on an HttpsURLConnection, but only
 * on API level 16 and above. Each createSocket overload delegates to the wrapped factory and
 * passes the result through enableTls12Protocols. Cipher-suite queries go straight to the
 * delegate.
 */
package com.talrovel.accuroam.core.text.validation;

import android.annotation.TargetApi;
import android.os.Build;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Socket factory that enables only TLSv1.2 on the SSL sockets it creates.
 * 
 */
public class Tls12SocketFactory extends SSLSocketFactory {

	/**
	 * Built once in the constructor from a freshly initialised TLS context; all socket creation
	 * and cipher queries go through it.
	 */
	private SSLSocketFactory delegate;

	/**
	 * Any exception from building the factory is swallowed, so the connection keeps whatever
	 * socket factory it already had.
	 */
	@TargetApi(16)
    private static void setTls12Factory(HttpsURLConnection conn) {
        try {
            conn.setSSLSocketFactory(new Tls12SocketFactory());
        }
        catch (Exception e) {
        }
    }

    /**
     * Below Jelly Bean (SDK 16) the connection is left untouched.
     */
    public static void enableTls12(HttpsURLConnection conn) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setTls12Factory(conn);
        }
    }
	
	public Tls12SocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
	
		SSLContext context	= SSLContext.getInstance("TLS");
		// Null key managers, trust managers and random source make the context use the platform
		// defaults.
		context.init(null, null, null);
		
		delegate				= context.getSocketFactory();
	
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return this.delegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return this.delegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an already connected socket; autoClose is passed through unchanged.
		return enableTls12Protocols(this.delegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableTls12Protocols(this.delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableTls12Protocols(this.delegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableTls12Protocols(this.delegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableTls12Protocols(this.delegate.createSocket(address, port, localAddress, localPort));
	}
	
	/**
	 * Null or non-SSL sockets are returned as is; for SSL sockets the enabled list is replaced by
	 * one holding only TLSv1.2, so the handshake offers no other version.
	 */
	private Socket enableTls12Protocols(Socket socket) {

		if(socket!=null && socket instanceof SSLSocket) {
			((SSLSocket)socket).setEnabledProtocols(new String[] {"TLSv1.2"});
		}
		
		return socket;
	}

}
