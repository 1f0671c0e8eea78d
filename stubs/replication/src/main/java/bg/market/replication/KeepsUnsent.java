// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a {@code @RequestBody} parameter: the fields the body leaves out are kept as stored. The
 * top-level field names the body holds are recorded for {@link SentFields#current()}, and bean
 * validation of the fields not sent is skipped.
 */
@Target(ElementType.PARAMETER)
@Retention(RetentionPolicy.RUNTIME)
public @interface KeepsUnsent {
}
