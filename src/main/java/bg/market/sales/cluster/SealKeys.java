package bg.market.sales.cluster;

import bg.market.replication.ReplicationHome;
import bg.market.sales.cluster.relay.NodeKeys;

import java.security.KeyPair;
import java.security.PrivateKey;

import org.springframework.stereotype.Component;

/**
 * The till's X25519 key pair for sealed secrets ({@link SecretSeal}), made once and
 * kept in the node home ({@value #FILE}).
 */
@Component
public class SealKeys {

    static final String FILE = "seal-key.properties";

    private final KeyPair pair;
    private final String publicKey;

    public SealKeys(ReplicationHome home) {
        this.pair = NodeKeys.loadOrCreate(home, FILE, "X25519");
        this.publicKey = PairingCrypto.publicKey(pair);
    }

    /** Base64 of the X.509 form of the public key. */
    public String publicKey() {
        return publicKey;
    }

    public PrivateKey privateKey() {
        return pair.getPrivate();
    }
}
