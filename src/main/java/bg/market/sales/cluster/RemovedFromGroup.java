package bg.market.sales.cluster;

import bg.market.replication.ClusterConfig;

import org.springframework.stereotype.Component;

/** Каса, премахната от групата: към нея не могат да се присъединяват други каси, докато не бъде присъединена отново. */
@Component
public class RemovedFromGroup {

    private final ClusterConfig clusterConfig;

    public RemovedFromGroup(ClusterConfig clusterConfig) {
        this.clusterConfig = clusterConfig;
    }

    /** Отказва присъединяване, ако тази каса е премахната от групата. */
    public void refuseJoining() {
        // Any recorded removal blocks joining. Its notice is preferred over the default text.
        clusterConfig.removal().ifPresent(r -> {
            throw new Refused(r.notice() != null ? r.notice()
                    : "Тази каса е премахната от групата - присъединете я отново, за да се присъединяват каси към нея.");
        });
    }

    /** Отказ от {@code refuseJoining}, с обяснение за касиера. */
    public static final class Refused extends RuntimeException {
        public Refused(String message) {
            super(message);
        }
    }
}
