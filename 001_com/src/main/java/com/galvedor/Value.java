package com.galvedor;

import java.sql.JDBCType;

/**
 * Helpers for SQL values.
 */
public final class Value {

    private Value() {}

    /** The name of a {@link java.sql.Types} code, e.g. "INTEGER"; an unknown code gives "UNKNOWN(code)". */
    public static String getSQLTypeName(int sqlType) {
        try {
            // JDBCType.valueOf throws IllegalArgumentException for a code it does not define.
            return JDBCType.valueOf(sqlType).getName();
        } catch (IllegalArgumentException x) {
            return "UNKNOWN(" + sqlType + ")";
        }
    }
}
