package bg.market.sales.dto;

import jakarta.validation.constraints.NotNull;

import java.util.UUID;

/**
 * Pest-control filing; only {@code sourceId} is required, the other fields are optional.
 */
public record PestControlFilingRequest(
        @NotNull UUID sourceId,
        String date,
        String treatmentType,
        String contractorName,
        String contractorEik,
        String protocolNumber,
        String treatedAreas,
        String preparations,
        String nextVisitDate,
        String notes,
        String note,
        String fileName,
        byte[] image) {}
