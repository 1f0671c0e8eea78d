/*
 * Invoice buyer data for a sale, checked with Bean Validation. The name, id type and id number are
 * required, and each text field has a length cap.
 */
package bg.market.sales.dto;

import bg.market.sales.domain.BuyerIdType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.UUID;

/**
 * The partnerId is optional, so a buyer can be given without a partner link. A blank name, a blank
 * idNumber or a null idType each fails with its own message.
 */
public record SetSaleBuyerRequest(
        /** Optional partner the buyer is taken from. */
        UUID partnerId,
        @NotBlank(message = "Името на купувача е задължително за фактура.") @Size(max = 120) String name,
        /** Получателят по фактурата. */
        @Size(max = 120) String receiver,
        @NotNull(message = "Посочи вида на идентификатора (ЕИК, ЕГН, ЛНЧ или служебен номер).") BuyerIdType idType,
        @NotBlank(message = "ЕИК/ЕГН на купувача е задължителен за фактура.")
        @Size(max = 20) String idNumber,
        @Size(max = 20) String vatNumber,
        // The buyer's address.
        @Size(max = 255) String address) {}
