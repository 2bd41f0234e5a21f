// Stand-in for the host role manager: roles in the UGP table, user-role grants in the USG table.
package oracle.iam.identity.rolemgmt.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.iam.platform.Platform;
import oracle.iam.platform.authopss.spi.RoleManagerProvider;
import oracle.iam.platform.utils.SuperRuntimeException;

public class RoleManagerProviderImpl implements RoleManagerProvider {
    /** The role's key as text, or null when no role has the name. */
    public String resolveRoleNameToKey(String roleName) {
        return run(true, "SELECT UGP_KEY FROM UGP WHERE UGP_NAME = ?", roleName);
    }

    public boolean isRoleGrantedToUser(String userId, String roleKey) {
        return run(true, "SELECT UGP_KEY FROM USG WHERE UGP_KEY = ? AND USR_KEY = ?", roleKey, userId) != null;
    }

    public void grantRole(String userId, String roleKey) {
        run(false, "INSERT INTO USG (UGP_KEY, USR_KEY) VALUES (?, ?)", roleKey, userId);
    }

    public void revokeRole(String userId, String roleKey) {
        run(false, "DELETE FROM USG WHERE UGP_KEY = ? AND USR_KEY = ?", roleKey, userId);
    }

    /** Runs the statement with the values bound; a query returns its first column of the first row, or null. */
    private static String run(boolean query, String sql, String... values) {
        try (Connection con = Platform.getOperationalDS().getConnection();
             PreparedStatement ps = con.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setString(i + 1, values[i]);
            }
            if (!query) {
                ps.executeUpdate();
                return null;
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new SuperRuntimeException(e.getMessage(), e);
        }
    }
}
