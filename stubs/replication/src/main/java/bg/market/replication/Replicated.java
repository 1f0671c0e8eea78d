// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an entity whose rows are replicated between the tills of a group. Every insert, update and
 * delete of it is written to the {@link ChangeLog}.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Replicated {

    /** The entity-type name on the wire and in the change log, e.g. {@code "sale_invoice"}. */
    String value();
}
