package bg.market.sales.cluster.relay;

import bg.market.replication.ReplicationHome;

import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Properties;

import org.springframework.stereotype.Component;

/**
 * The till's own Ed25519 signing key, made once and kept in the node home
 * ({@value #FILE}). Its public half identifies the till to the connection server and
 * to the other tills; signatures check with {@code RelayCrypto.verify}.
 */
@Component
public class NodeKeys {

    static final String FILE = "sign-key.properties";

    private final PrivateKey privateKey;
    private final String publicKey;

    public NodeKeys(ReplicationHome home) {
        KeyPair pair = loadOrCreate(home, FILE, "Ed25519");
        this.privateKey = pair.getPrivate();
        this.publicKey = Base64.getEncoder().encodeToString(pair.getPublic().getEncoded());
    }

    /** Base64 of the X.509 form of the public key. */
    public String publicKey() {
        return publicKey;
    }

    /** Base64 Ed25519 signature over the data. */
    public String sign(byte[] data) {
        try {
            Signature signer = Signature.getInstance("Ed25519");
            signer.initSign(privateKey);
            signer.update(data);
            return Base64.getEncoder().encodeToString(signer.sign());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign with this till's key", e);
        }
    }

    /**
     * The key pair kept in the node-home file, made and stored on first use. A file that exists
     * but cannot be read stops the start rather than replacing the till's identity.
     */
    public static KeyPair loadOrCreate(ReplicationHome home, String fileName, String algorithm) {
        Path file = home.file(fileName);
        Properties stored = ReplicationHome.load(file);
        try {
            KeyFactory factory = KeyFactory.getInstance(algorithm);
            if (stored.containsKey("private") || stored.containsKey("public")) {
                Base64.Decoder b64 = Base64.getDecoder();
                return new KeyPair(
                        factory.generatePublic(new X509EncodedKeySpec(b64.decode(stored.getProperty("public", "")))),
                        factory.generatePrivate(new PKCS8EncodedKeySpec(b64.decode(stored.getProperty("private", "")))));
            }
            KeyPair pair = KeyPairGenerator.getInstance(algorithm).generateKeyPair();
            Properties fresh = new Properties();
            fresh.setProperty("algorithm", algorithm);
            fresh.setProperty("public", Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()));
            fresh.setProperty("private", Base64.getEncoder().encodeToString(pair.getPrivate().getEncoded()));
            ReplicationHome.store(file, fresh, "this till's " + algorithm + " key; do not copy to another till");
            return pair;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IllegalStateException("The key file " + file + " cannot be read: " + e.getMessage(), e);
        }
    }
}
