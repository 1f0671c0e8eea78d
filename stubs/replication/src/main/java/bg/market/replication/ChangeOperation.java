// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

/** What a change did to a row. */
public enum ChangeOperation {
    UPSERT,
    DELETE
}
