/*
 * Builds one return request from the sale's lines that are not marked removed, carrying article,
 * quantity and markdown batch, and sends it to the inventory service for the given location.
 */
package bg.market.sales.service;

import bg.market.sales.client.InventoryServiceClient;
import bg.market.sales.domain.Sale;

import java.util.List;
import java.util.UUID;

final class SaleStockReturn {

    private SaleStockReturn() {
    }

    static void putBack(InventoryServiceClient inventory, Sale sale, UUID locationId) {
        List<InventoryServiceClient.SaleReturnSaleRequest.Line> lines = sale.getLines().stream()
                .filter(line -> !line.isRemoved())
                .map(line -> new InventoryServiceClient.SaleReturnSaleRequest.Line(
                        line.getArticleId(), line.getQuantity(), line.getMarkdownBatchId()))
                .toList();
        // A sale with no lines, or with every line removed, makes no inventory call at all.
        if (!lines.isEmpty()) {
            inventory.returnSale(new InventoryServiceClient.SaleReturnSaleRequest(sale.getId(), locationId, lines));
        }
    }
}
