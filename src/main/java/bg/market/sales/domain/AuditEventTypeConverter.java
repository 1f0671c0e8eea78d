/*
 * Maps AuditEventType to its constant name for the column and back. Nulls pass through both ways,
 * and stored names with no matching constant load as UNKNOWN instead of failing the read.
 */
package bg.market.sales.domain;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

@Converter
public class AuditEventTypeConverter implements AttributeConverter<AuditEventType, String> {

    @Override
    public String convertToDatabaseColumn(AuditEventType type) {
        return type == null ? null : type.name();
    }

    @Override
    public AuditEventType convertToEntityAttribute(String name) {
        if (name == null) return null;
        try {
            // valueOf needs an exact, case-sensitive match: "SALE_CANCELLED" resolves,
            // "sale_cancelled" becomes UNKNOWN.
            return AuditEventType.valueOf(name);
        } catch (IllegalArgumentException newer) {
            /* Непознато събитие от по-нова версия - показваме го като "друго". */
            return AuditEventType.UNKNOWN;
        }
    }
}
