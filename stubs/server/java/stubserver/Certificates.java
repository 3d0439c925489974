// Stand-in for the app's server, which can't be had: the TLS certificate of the local replacement server.
package stubserver;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes, at first start, a self-signed certificate for CN=localhost (SAN dns:localhost and the loopback
 * address) with the JDK's keytool, into a git-ignored folder relative to the working directory (the
 * project folder when started through Maven):
 * <ul>
 * <li>keystore.p12: PKCS12 key store holding the server's key and certificate,</li>
 * <li>truststore.p12: PKCS12 trust store holding only that certificate (what the app's JVM trusts),</li>
 * <li>server.crt: the certificate in PEM form (e.g. for curl --cacert).</li>
 * </ul>
 * Both stores use the password {@link #PASSWORD}. A separate JVM trusts the server with
 * -Djavax.net.ssl.trustStore=stubs/server/certs/truststore.p12 -Djavax.net.ssl.trustStorePassword=stubserver
 * -Djavax.net.ssl.trustStoreType=PKCS12.
 */
public final class Certificates {
    public static final Path DIR = Paths.get("stubs", "server", "certs");
    public static final Path KEY_STORE = DIR.resolve("keystore.p12");
    public static final Path TRUST_STORE = DIR.resolve("truststore.p12");
    public static final Path CERTIFICATE = DIR.resolve("server.crt");
    /**
     * Password of both the key store (and its key) and the trust store.
     */
    public static final String PASSWORD = "stubserver";
    private static final String ALIAS = "stubserver";

    private Certificates() {
    }

    /**
     * Makes the key store, certificate and trust store unless both stores already exist.
     */
    public static synchronized void ensure() throws IOException {
        if (Files.exists(KEY_STORE) && Files.exists(TRUST_STORE)) {
            return;
        }
        Files.createDirectories(DIR);
        Files.deleteIfExists(KEY_STORE);
        Files.deleteIfExists(TRUST_STORE);
        Files.deleteIfExists(CERTIFICATE);

        String loopback = InetAddress.getLoopbackAddress().getHostAddress();
        keytool("-genkeypair", "-alias", ALIAS, "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:" + loopback,
                "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-rfc", "-alias", ALIAS, "-keystore", KEY_STORE.toString(), "-storetype", "PKCS12",
                "-storepass", PASSWORD, "-file", CERTIFICATE.toString());
        keytool("-importcert", "-noprompt", "-alias", ALIAS, "-file", CERTIFICATE.toString(),
                "-keystore", TRUST_STORE.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
        System.out.println("Made a self-signed certificate for localhost in " + DIR.toAbsolutePath());
    }

    /**
     * The server side: presents the key store's certificate.
     */
    public static SSLContext serverContext() throws IOException {
        ensure();
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(load(KEY_STORE), PASSWORD.toCharArray());
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use " + KEY_STORE, e);
        }
    }

    /**
     * The client side: trusts only the trust store's certificate.
     */
    public static SSLContext clientContext() throws IOException {
        ensure();
        try {
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(load(TRUST_STORE));
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot use " + TRUST_STORE, e);
        }
    }

    private static KeyStore load(Path file) throws IOException, GeneralSecurityException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(file)) {
            store.load(in, PASSWORD.toCharArray());
        }
        return store;
    }

    private static void keytool(String... args) throws IOException {
        List<String> command = new ArrayList<>();
        command.add(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString());
        command.addAll(Arrays.asList(args));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        try {
            String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            if (process.waitFor() != 0) {
                throw new IOException("keytool " + args[0] + " failed: " + output);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while running keytool", e);
        }
    }
}
