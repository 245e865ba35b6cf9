/*
 * Builds TLS objects from keystores stored as Android raw resources, and computes a SHA-256 digest
 * over two RSA public keys plus caller data. createSslContext and createSslEngine load a BKS store
 * through the BC provider, using KEYSTORE_PASSWORD unless a password is passed. The resulting
 * context pairs key managers from that store with the accept-all trust manager from
 * trustAllManager. createMutualTlsContext instead builds trust managers from a separate truststore
 * and key managers from a PKCS12 client store, and lets its checked exceptions propagate.
 */
package app.bytes;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public abstract class SslContexts {
    /**
     * The default password for both the keystore and its keys in the overloads that do not take
     * one.
     */
    private static final char[] KEYSTORE_PASSWORD = "KEYSTORE_PASSWORD_PLACEHOLDER".toCharArray();

    /**
     * Each modulus and exponent is fed in as its unsigned magnitude: stripLeadingZeros removes the
     * leading zero sign byte that BigInteger.toByteArray adds when the top bit is set. Any failure
     * returns null, including a non-RSA key, which fails the cast.
     */
    public static byte[] computePinDigest(byte[] data, Certificate cert, Certificate issuerCert) {
        try {
            final RSAPublicKey issuer = (RSAPublicKey) issuerCert.getPublicKey();
            final RSAPublicKey serverPublicKey = (RSAPublicKey) cert.getPublicKey();

            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // SHA-256 over issuer key, server key, then the given data
            final byte[] issm = ByteUtils.stripLeadingZeros(issuer.getModulus().abs().toByteArray());
            final byte[] isse = ByteUtils.stripLeadingZeros(issuer.getPublicExponent().abs().toByteArray());

            final byte[] servm = ByteUtils.stripLeadingZeros(serverPublicKey.getModulus().abs().toByteArray());
            final byte[] serve = ByteUtils.stripLeadingZeros(serverPublicKey.getPublicExponent().abs().toByteArray());

            digest.update(issm);
            digest.update(isse);

            digest.update(servm);
            digest.update(serve);

            digest.update(data);

            return digest.digest();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Both check methods return without throwing, so every certificate chain is accepted.
     * getAcceptedIssuers returns null rather than an array.
     */
    public static TrustManager trustAllManager() {
        return new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] xcs, String str) {

            }

            public void checkServerTrusted(X509Certificate[] xcs, String str) {

            }

            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };
    }

    public static KeyStore loadKeyStore(Context context, int key)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        return loadKeyStoreWithPassword(context, key, KEYSTORE_PASSWORD);
    }

    /**
     * Requires the "BC" provider to be registered, otherwise NoSuchProviderException is thrown.
     * key is a raw resource id opened through the context's resources.
     */
    public static KeyStore loadKeyStoreWithPassword(Context context, int key, char[] keystorePassword)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException {
        KeyStore keyStore = KeyStore.getInstance("BKS", "BC");
        keyStore.load(context.getResources().openRawResource(key), keystorePassword);
        return keyStore;
    }

    public static SSLContext createSslContext(Context context, int keystoreRes) {
        return createSslContextWithPassword(context, keystoreRes, KEYSTORE_PASSWORD);
    }

    /**
     * One password both opens the store and unlocks its keys. Every checked failure is wrapped in
     * IllegalStateException, so the method either returns an initialised context or throws, and
     * never returns null.
     */
    public static SSLContext createSslContextWithPassword(Context context, int keystoreRes, char[] keystorePassword) {
        SSLContext sslContext = null;
        try {
            TrustManager[] trustManager = {trustAllManager()};
            final KeyStore keyStore = loadKeyStoreWithPassword(context, keystoreRes, keystorePassword);

            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
            keyManagerFactory.init(keyStore, keystorePassword);

            sslContext = SSLContext.getInstance("TLS");

            sslContext.init(keyManagerFactory.getKeyManagers(), trustManager, new SecureRandom());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return sslContext;
    }

    /**
     * The truststore is BKS from the default provider and feeds trust managers of the platform's
     * default algorithm. The client store is PKCS12, with separate store and key passwords. Both
     * resource streams are closed by try-with-resources. Passing null as the SecureRandom leaves
     * the choice to the default implementation.
     */
    public static SSLContext createMutualTlsContext(
            Context context, int truststoreRes, char[] truststorePass, int clientStoreRes, char[] clientStorePass, char[] clientKeyPass)
            throws IOException, KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        KeyStore truststore = KeyStore.getInstance("BKS");
        try (InputStream trustStoreStream = context.getResources().openRawResource(truststoreRes)) {
            truststore.load(trustStoreStream, truststorePass);
        }
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);

        KeyStore clientStore = KeyStore.getInstance("PKCS12");
        try (InputStream clientStoreStream = context.getResources().openRawResource(clientStoreRes)) {
            clientStore.load(clientStoreStream, clientStorePass);
        }
        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(clientStore, clientKeyPass);

        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

        return sslContext;
    }

    public static SSLEngine createSslEngine(Context context, int keystoreRes) {
        return createSslEngineWithPassword(context, keystoreRes, KEYSTORE_PASSWORD);
    }

    /**
     * Reloads the keystore and builds a new context on every call, then returns a fresh engine
     * from that context.
     */
    public static SSLEngine createSslEngineWithPassword(Context context, int keystoreRes, char[] keystorePassword) {
        return createSslContextWithPassword(context, keystoreRes, keystorePassword).createSSLEngine();
    }

}
