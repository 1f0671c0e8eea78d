package bg.market.sales.security;

import java.util.UUID;

/**
 * The identity of an authenticated caller.
 *
 * @param operatorCode the operator code of the staff member, or null when none is named
 */
public record AuthenticatedUser(UUID userId, String username, String fullName, UserRole role,
                                String operatorCode, boolean managerPhone) {

    /** The id under which the manager app identifies itself. */
    public static final String MANAGER_PHONE = "manager-phone";

    public AuthenticatedUser(UUID userId, String username, String fullName, UserRole role,
                             String operatorCode) {
        // Callers built this way are staff, never the manager app, so managerPhone is always
        // false.
        this(userId, username, fullName, role, operatorCode, false);
    }

    /** A caller that identifies no staff member. */
    public AuthenticatedUser(UUID userId, String username, String fullName, UserRole role) {
        // Names no staff member, so the operator code is null.
        this(userId, username, fullName, role, null);
    }
}
