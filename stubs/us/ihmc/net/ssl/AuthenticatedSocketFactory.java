// Stands in for us.ihmc.net.ssl.AuthenticatedSocketFactory: SSL sockets authenticated with the
// private key store and trusting the CA certificate of the PKI settings. Building one checks
// those settings and the LDAP directory and throws:
//   EOFException                       key store unreadable (not PKCS12)
//   IOException(cause BadPadding...)   wrong key store password
//   CertificateException               CA certificate unreadable
//   InvalidAlgorithmParameterException(cause NoInitialContextException(cause the LDAP error,
//                                      a CommunicationException when the directory is not reached))
package us.ihmc.net.ssl;

import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Hashtable;

import javax.crypto.BadPaddingException;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.NoInitialContextException;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;
import javax.naming.ldap.StartTlsRequest;
import javax.naming.ldap.StartTlsResponse;
import javax.net.SocketFactory;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class AuthenticatedSocketFactory extends SocketFactory
{
    private static volatile SSLContext _ldapContext;

    private SSLContext _sslContext;

    public AuthenticatedSocketFactory(PKIParams params) throws Exception
    {
        char[] password = params._privateCertPassword == null ? new char[0] : params._privateCertPassword.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(params._privateCert)) {
            keyStore.load(in, password);
        } catch (EOFException e) {
            throw e;
        } catch (IOException e) {
            if (e.getCause() instanceof UnrecoverableKeyException)
                throw new IOException(e.getMessage(), new BadPaddingException(String.valueOf(e.getCause().getMessage())));
            EOFException eof = new EOFException("not a PKCS12 key store: " + e.getMessage());
            eof.initCause(e);
            throw eof;
        }
        X509Certificate caCert;
        try (InputStream in = new FileInputStream(params._caCert)) {
            caCert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("ca", caCert);
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        _sslContext = SSLContext.getInstance("TLS");
        _sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        checkLDAP(params);
    }

    private void checkLDAP(PKIParams params) throws InvalidAlgorithmParameterException
    {
        boolean ssl = "ssl".equalsIgnoreCase(params._ldapMode);
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, (ssl ? "ldaps://" : "ldap://") + params._ldapHost + ":" + params._ldapPort);
        env.put("com.sun.jndi.ldap.connect.timeout", "5000");
        env.put("com.sun.jndi.ldap.read.timeout", "10000");
        if (ssl) {
            _ldapContext = _sslContext;
            env.put("java.naming.ldap.factory.socket", LdapSocketFactory.class.getName());
        }
        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            if (!ssl) {
                StartTlsResponse tls = (StartTlsResponse) ctx.extendedOperation(new StartTlsRequest());
                tls.negotiate(_sslContext.getSocketFactory());
                tls.close();
            }
        } catch (Exception e) {
            NoInitialContextException nice = new NoInitialContextException("LDAP directory " + params._ldapHost + ":" + params._ldapPort + ": " + e.getMessage());
            nice.setRootCause(e);
            throw new InvalidAlgorithmParameterException(nice.getMessage(), nice);
        } finally {
            try {
                if (ctx != null)
                    ctx.close();
            } catch (NamingException e) {
            }
        }
    }

    public Socket createSocket(String host, int port) throws IOException
    {
        return _sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return _sslContext.getSocketFactory().createSocket(host, port, localHost, localPort);
    }

    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return _sslContext.getSocketFactory().createSocket(host, port);
    }

    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return _sslContext.getSocketFactory().createSocket(address, port, localAddress, localPort);
    }

    /**
     * The socket factory JNDI uses for ldaps: the SSL context of the last factory built.
     */
    public static class LdapSocketFactory
    {
        public static SocketFactory getDefault()
        {
            return _ldapContext.getSocketFactory();
        }
    }
}
