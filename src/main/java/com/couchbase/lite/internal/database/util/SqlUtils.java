/*
 * Static helpers map a bound value to a small integer type code. They also map a SQL string to a
 * statement-kind code taken from its leading keyword.
 */
package com.couchbase.lite.internal.database.util;

import java.util.Locale;

public class SqlUtils {
    // Type codes: 0 null, 1 integer, 2 floating point, 3 other, 4 byte array.
    public static int typeCode(Object o) {
        int type;

        if (o == null) {
            type = 0;
        }
        else if (o instanceof byte[]) {
            type = 4;
        }
        else if(o instanceof Float || o instanceof Double) {
            type = 2;
        }
        else if (o instanceof Long || o instanceof Integer || o instanceof Short || o instanceof Byte) {
            // Only these boxed integral types give 1; Character, BigInteger, BigDecimal, Boolean
            // and String all fall through to 3.
            type = 1;
        }
        else {
            type = 3;
        }

        return type;
    }

    // Classifies a statement by its first three letters; 99 when unknown.
    public static int statementType(String query) {
        int type = 99;

        // Trimming lets "  select 1" still give 1; a null query throws NullPointerException.
        final String candidate = query.trim();
        if (candidate.length() >= 3) {
            // Locale.ROOT keeps the upper-casing independent of the device locale, so "ins"
            // becomes "INS" even under a Turkish locale.
            String statementPrefix = candidate.substring(0, 3).toUpperCase(Locale.ROOT);
            // Only three letters are compared, so any word starting with SEL gives 1, while WITH,
            // VACUUM or REINDEX give 99.
            if (statementPrefix.equals("SEL")) {
                type = 1;
            }
            else if (statementPrefix.equals("INS") || statementPrefix.equals("UPD") || statementPrefix.equals("REP")
                     || statementPrefix.equals("DEL")) {
                type = 2;
            }
            else if (statementPrefix.equals("ATT")) {
                type = 3;
            }
            else if (statementPrefix.equals("COM")) {
                type = 5;
            }
            else if (statementPrefix.equals("END")) {
                type = 5;
            }
            else if (statementPrefix.equals("ROL")) {
                type = 6;
            }
            else if (statementPrefix.equals("BEG")) {
                type = 4;
            }
            else if (statementPrefix.equals("PRA")) {
                type = 7;
            }
            else if (statementPrefix.equals("CRE") || statementPrefix.equals("DRO") || statementPrefix.equals("ALT")) {
                // Schema statements CREATE, DROP and ALTER share code 8.
                type = 8;
            }
            else if (statementPrefix.equals("ANA") || statementPrefix.equals("DET")) {
                type = 9;
            }
        }
        return type;
    }
}
