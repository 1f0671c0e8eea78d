-- Runs after Hibernate has created the tables from the entities (spring.jpa.defer-datasource-initialization).
-- Holds only what Hibernate cannot create. Every statement is idempotent.

-- Stock revision numbers sent with deduct-sale and release-sale (SaleRepository).
CREATE SEQUENCE IF NOT EXISTS sale_stock_revision_seq;
