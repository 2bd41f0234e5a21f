package oracle.iam.platform.authopss.util;

import java.util.Map;

import oracle.iam.platform.authopss.vo.AdminRole;

import org.eclipse.persistence.queries.ReadAllQuery;
import org.eclipse.persistence.queries.SQLCall;

/**
 * Queries of the admin roles a user holds a membership of, one page at a time. Their bound
 * arguments are, in order, user_id, start_row_num and end_row_num, then param0.. of a where clause.
 */
public enum CustomQueryHelper {
    GET_ADMIN_ROLES_FOR_USER(false),
    GET_ADMIN_ROLES_FOR_USER_WITH_WHERE_CLAUSE(true);

    /** Sort columns of ADMIN_ROLE (alias ar) by logical name, lower case and without "_". */
    private static final Map<String, String> LOGICAL_TO_DB = Map.of(
        "roleid", "ar.ROLE_ID", "rolename", "ar.ROLE_NAME", "name", "ar.ROLE_NAME",
        "roledisplayname", "ar.ROLE_DISPLAY_NAME", "displayname", "ar.ROLE_DISPLAY_NAME",
        "roledescription", "ar.ROLE_DESCRIPTION", "scoped", "ar.SCOPED", "custom", "ar.CUSTOM");

    /** The SQL, with $key placeholders for the values given to getQuery. */
    private final String sql;

    CustomQueryHelper(boolean withWhereClause) {
        // Sorted in the innermost select and numbered one level up, as search() pages.
        sql = "SELECT * FROM (SELECT tmp.*,ROWNUM r_num FROM (SELECT ar.* FROM ADMIN_ROLE ar WHERE ar.ROLE_ID IN "
            + "(SELECT arm.ROLE_ID FROM ADMIN_ROLE_MEMBERSHIP arm WHERE arm.USR_KEY = #user_id)"
            + (withWhereClause ? "$whereClause" : "") + " ORDER BY $db_sortcol_name_with_order) tmp ) "
            + "where r_num>=#start_row_num and r_num<=#end_row_num";
    }

    public ReadAllQuery getQuery(Map<String, String> params) {
        return getQuery(params, 0);
    }

    /**
     * The query with each $key replaced by its value (null as empty text; a non-empty
     * "whereClause" is added with AND), binding whereArgCount values param0.. after the three.
     */
    public ReadAllQuery getQuery(Map<String, String> params, int whereArgCount) {
        String text = sql;
        for (Map.Entry<String, String> param : params.entrySet()) {
            String value = (param.getValue() == null) ? "" : param.getValue();
            if (param.getKey().equals("whereClause") && !value.isEmpty()) {
                value = " AND ( " + value + " )";
            }
            text = text.replace("$" + param.getKey(), value);
        }
        ReadAllQuery query = new ReadAllQuery(AdminRole.class, new SQLCall(text));
        query.addArgument("user_id");
        query.addArgument("start_row_num");
        query.addArgument("end_row_num");
        for (int i = 0; i < whereArgCount; i++) {
            query.addArgument("param" + i);
        }
        return query;
    }

    /** The ADMIN_ROLE column for a logical attribute name, or null when it names none. */
    public static String getAdminRoleLogicalToDbMapping(String logicalNameLowerCase) {
        return LOGICAL_TO_DB.get(logicalNameLowerCase.replace("_", ""));
    }
}
