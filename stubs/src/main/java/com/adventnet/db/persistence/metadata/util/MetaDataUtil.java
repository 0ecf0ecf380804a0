// Stand-in for the host framework's metadata lookup: learns tables, columns and keys from the database's own metadata.
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class MetaDataUtil {
    private static final Map<String, TableDefinition> CACHE = new ConcurrentHashMap<>();
    private static final Map<String, String> MODULES = new ConcurrentHashMap<>();

    /** The table as the database describes it (column names upper case), or null when it does not exist. */
    public static TableDefinition getTableDefinitionByName(String tableName) {
        if (tableName == null) return null;
        String key = tableName.toLowerCase();
        TableDefinition td = CACHE.get(key);
        if (td != null) return td;
        try (Connection con = RelationalAPI.getInstance().getConnection()) {
            td = load(con, tableName);
        } catch (Exception e) {
            return null;
        }
        if (td != null) CACHE.put(key, td);
        return td;
    }

    private static TableDefinition load(Connection con, String tableName) throws Exception {
        DatabaseMetaData md = con.getMetaData();
        String schema = con.getSchema();
        String name = tableName.toLowerCase();
        TableDefinition td = new TableDefinition(tableName);
        try (ResultSet rs = md.getColumns(null, schema, name, null)) {
            while (rs.next()) {
                String type = rs.getString("TYPE_NAME");
                String def = rs.getString("COLUMN_DEF");
                boolean auto = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT")) || (def != null && def.startsWith("nextval("));
                int size = rs.getInt("COLUMN_SIZE");
                String dt = dataType(type);
                ColumnDefinition cd = new ColumnDefinition(rs.getString("COLUMN_NAME").toUpperCase(), dt,
                        dt.equals("CHAR") && size < Integer.MAX_VALUE ? size : 0,
                        rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls, auto, rs.getString("REMARKS"));
                if (!auto) cd.setDefaultValue(cd.convert(literal(def)));
                td.addColumnDefinition(cd);
            }
        }
        if (td.getColumnList().isEmpty()) return null;
        TreeMap<Integer, String> pk = new TreeMap<>();
        try (ResultSet rs = md.getPrimaryKeys(null, schema, name)) {
            while (rs.next()) pk.put(rs.getInt("KEY_SEQ"), rs.getString("COLUMN_NAME").toUpperCase());
        }
        td.getPrimaryKey().getColumnList().addAll(pk.values());
        try (ResultSet rs = md.getImportedKeys(null, schema, name)) {
            while (rs.next()) {
                td.getForeignKeyList().add(new String[]{rs.getString("FKCOLUMN_NAME").toUpperCase(), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME").toUpperCase()});
            }
        }
        return td;
    }

    /** A default that is a literal ('text'::type, a number, true/false); null for none or an expression. */
    private static String literal(String def) {
        if (def == null) return null;
        String d = def.replaceAll("::[a-z ]+(\\(\\d+\\))?$", "").trim();
        if (d.startsWith("'") && d.endsWith("'") && d.length() > 1) return d.substring(1, d.length() - 1).replace("''", "'");
        if (d.matches("-?\\d+(\\.\\d+)?|true|false")) return d;
        return null;
    }

    private static String dataType(String pgType) {
        switch (pgType == null ? "" : pgType.toLowerCase()) {
            case "int8": case "bigserial": return "BIGINT";
            case "int4": case "int2": case "serial": case "smallserial": return "INTEGER";
            case "bool": return "BOOLEAN";
            case "varchar": case "text": case "bpchar": case "name": case "citext": return "CHAR";
            case "timestamp": case "timestamptz": return "TIMESTAMP";
            case "date": return "DATE";
            case "float8": return "DOUBLE";
            case "float4": return "FLOAT";
            case "numeric": return "DECIMAL";
            case "bytea": return "BLOB";
            default: return pgType == null ? "" : pgType.toUpperCase();
        }
    }

    /** Forgets what was learnt about a table, e.g. after it was created, altered or dropped. */
    public static void removeTableDefinition(String tableName) {
        if (tableName != null) CACHE.remove(tableName.toLowerCase());
    }

    public static void addTableDefinition(String moduleName, TableDefinition td) {
        if (td == null) return;
        MODULES.put(td.getTableName().toLowerCase(), moduleName);
        removeTableDefinition(td.getTableName());
        if (getTableDefinitionByName(td.getTableName()) == null) CACHE.put(td.getTableName().toLowerCase(), td);
    }

    public static String getModuleNameOfTable(String tableName) {
        return tableName == null ? null : MODULES.get(tableName.toLowerCase());
    }
}
