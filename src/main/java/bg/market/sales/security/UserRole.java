package bg.market.sales.security;

/** Roles of this service's security model. */
public enum UserRole {
    ADMIN,
    CASHIER,
    WAREHOUSE,
    SHELF_STOCKER
}
