/*
 * Builds TLS sockets whose server certificates are checked only against the certificates in a BKS
 * key store passed in. The constructor loads that store, makes trust managers from it and sets up
 * an SSLContext with them. Every SSLSocketFactory method then hands its work to that context's
 * socket factory, so the sockets differ from default ones only in which certificates they accept.
 */
package se.brisatra.quizkampen.connection.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * TLS sockets that trust only the certificates of the app's own trust store (a BKS key store), so
 * that the app talks to its server and nothing that poses as it.
 */
public class FeoSslSocketFactory extends SSLSocketFactory {

    private final SSLSocketFactory mDelegate;

    public FeoSslSocketFactory(InputStream trustStore, String password)
            throws IOException, KeyStoreException, KeyManagementException, NoSuchAlgorithmException {
        // BKS is the Bouncy Castle key store format, which Android supports.
        KeyStore keyStore = KeyStore.getInstance("BKS");
        try {
            // A CertificateException is wrapped as a KeyStoreException, so the constructor's
            // throws list stays as declared.
            keyStore.load(trustStore, password.toCharArray());
        } catch (CertificateException e) {
            throw new KeyStoreException(e);
        } finally {
            // The stream is closed here whether loading succeeds or fails, so the caller must not
            // reuse it.
            trustStore.close();
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(keyStore);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        // The null key managers mean no client certificate is offered. The null SecureRandom lets
        // the platform pick its default.
        sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
        mDelegate = sslContext.getSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return mDelegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return mDelegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
        // Layers TLS over a socket that is already connected. With autoClose set, closing the TLS
        // socket also closes s.
        return mDelegate.createSocket(s, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
        return mDelegate.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException {
        return mDelegate.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return mDelegate.createSocket(address, port, localAddress, localPort);
    }
}
