package bg.market.sales.service;

import bg.market.replication.SentFields;
import bg.market.sales.dto.JournalResponse;
import bg.market.sales.dto.JournalUpdateRequest;

import java.util.Set;

/**
 * Keeps what an update does not send.
 *
 * <p>When the sent field names are known, each field the update did not send is taken
 * from the stored journal; the kind and sort order are left null instead, and the name
 * always comes from the request.
 */
final class JournalUpdateKept {

    private JournalUpdateKept() {
    }

    static JournalUpdateRequest merged(JournalResponse stored, JournalUpdateRequest request,
                                       Set<String> sent) {
        // Without the set of sent names, every value comes from the request.
        if (sent == null) {
            return request;
        }
        return new JournalUpdateRequest(
                request.name(),
                SentFields.sent(sent, "kind") ? request.kind() : null,
                SentFields.sent(sent, "active") ? request.active() : stored.active(),
                SentFields.sent(sent, "inTasks") ? request.inTasks() : stored.inTasks(),
                SentFields.sent(sent, "onDemand") ? request.onDemand() : stored.onDemand(),
                SentFields.sent(sent, "instructions") ? request.instructions() : stored.instructions(),
                SentFields.sent(sent, "sortOrder") ? request.sortOrder() : null,
                SentFields.sent(sent, "units") ? request.units() : stored.units(),
                SentFields.sent(sent, "schedule") ? request.schedule() : stored.schedule(),
                SentFields.sent(sent, "fields") ? request.fields() : stored.fields());
    }

}
