/*
 * Produces the SQL text, with one ? per column, that saves an entity. build walks the entity's
 * class hierarchy, collects the field names that isColumn accepts, and writes the statement into
 * sql. The declared fields of each class are cached in the fieldCache of databaseAccess. Callers
 * construct the builder, call build and then read sql. An INSERT puts pk first when forceInsert is
 * set, and an UPDATE binds pk last in its WHERE clause.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.model.db.DbEntity;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Builds the INSERT or UPDATE statement of an entity's class. The columns are the fields store
 * binds, in the same order: the class's own fields, then each superclass's.
 */
class StatementBuilder {

    /**
     * Supplies fieldCache, which build fills once per class.
     */
    private final DatabaseAccess databaseAccess;
    private final DbEntity entity;
    private final boolean insert;
    private final boolean forceInsert;
    /**
     * Null means that no column is skipped.
     */
    private final TreeSet<String> skipColumns;

    /**
     * Null until build runs.
     */
    String sql;

    StatementBuilder(DatabaseAccess databaseAccess, DbEntity entity, boolean insert, boolean forceInsert, TreeSet<String> skipColumns) {
        this.databaseAccess = databaseAccess;
        this.entity = entity;
        this.insert = insert;
        this.forceInsert = forceInsert;
        this.skipColumns = skipColumns;
    }

    /**
     * The same filter as store: no pk, no "_" names, no ExcludeFromDb, static or tool-made
     * fields, and no skipped columns.
     */
    static boolean isColumn(Field f, TreeSet<String> skipColumns) {
        String name = f.getName();
        // Excludes the pk field, names starting with "_", fields marked ExcludeFromDb and static
        // fields.
        if ("pk".equals(name) || name.startsWith("_") || f.isAnnotationPresent(ExcludeFromDb.class)
                || Modifier.isStatic(f.getModifiers())) {
            return false;
        }
        // Fields that build tools add to classes are never columns.
        if (name.equals("CREATOR") || name.startsWith("shadow$") || name.startsWith("$change")
                || name.equals("serialVersionUID")) {
            return false;
        }
        return skipColumns == null || !skipColumns.contains(name);
    }

    StatementBuilder build() {
        List<String> columns = new ArrayList<>();
        Class<?> clazz = entity.getClass();
        // Walks up to and including Object, whose getSuperclass is null; the entity's own fields
        // come before those of its superclasses.
        while (clazz != null) {
            Field[] fields = databaseAccess.fieldCache.get(clazz);
            // Each class's declared fields are read by reflection once and afterwards served from
            // the cache shared through databaseAccess.
            if (fields == null) {
                fields = clazz.getDeclaredFields();
                databaseAccess.fieldCache.put(clazz, fields);
            }
            for (Field f : fields) {
                if (isColumn(f, skipColumns)) {
                    columns.add(f.getName());
                }
            }
            clazz = clazz.getSuperclass();
        }

        String table = DatabaseAccess.tableName(entity.getClass());
        StringBuilder sb = new StringBuilder();
        if (insert) {
            sb.append("INSERT INTO ").append(table).append(" (");
            StringBuilder values = new StringBuilder();
            // With forceInsert, pk is written as the first column and the first parameter;
            // otherwise pk is not in the statement.
            if (forceInsert) {
                sb.append("pk");
                values.append('?');
            }
            for (String column : columns) {
                // The separator test looks at values, so it works with or without the pk column.
                // For example, columns name and color with forceInsert give INSERT INTO t (pk,
                // name, color) VALUES (?, ?, ?).
                if (values.length() > 0) {
                    sb.append(", ");
                    values.append(", ");
                }
                sb.append(column);
                values.append('?');
            }
            sb.append(") VALUES (").append(values).append(')');
        } else {
            sb.append("UPDATE ").append(table).append(" SET ");
            for (int i = 0; i < columns.size(); i++) {
                if (i > 0) {
                    sb.append(", ");
                }
                sb.append(columns.get(i)).append("=?");
            }
            // pk is bound last, after one ? per column, as in UPDATE t SET name=?, color=? WHERE
            // pk=?.
            sb.append(" WHERE pk=?");
        }
        sql = sb.toString();
        // Returns this, so a caller can write new StatementBuilder(...).build().sql.
        return this;
    }
}
