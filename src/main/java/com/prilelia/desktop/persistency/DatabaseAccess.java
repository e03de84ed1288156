/*
 * Maps Java entity objects to tables of an embedded Derby database through reflection and JDBC,
 * all through one shared instance. setDataSource opens the single connection that saves, queries,
 * deletes and transactions use; shutdownDatabase or close2 closes it and shuts Derby down. Writes
 * walk an entity's declared fields up its class hierarchy and bind them, by position, to a
 * statement from StatementBuilder. Reads map result columns back to fields by name, and for SELECT
 * * queries the column-to-field mapping is cached per class. Most methods that touch the
 * connection or the caches are synchronized, and SQL errors are mostly printed rather than thrown.
 */
package com.prilelia.desktop.persistency;

import com.prilelia.desktop.controller.MailUtils;
import com.prilelia.desktop.controller.settings.SettingsSystem;
import com.prilelia.desktop.foundation.BuildInfo;
import com.prilelia.desktop.foundation.DialogUtils;
import com.prilelia.desktop.model.db.CachedWeblinkImage;
import com.prilelia.desktop.model.db.DbEntity;
import com.prilelia.desktop.model.db.EntityWithPkPreSave;
import com.prilelia.desktop.model.db.SimpleEvent;
import com.prilelia.desktop.network.DataFolder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Logger;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;

import lombok.SneakyThrows;

import org.apache.commons.lang.StringUtils;
import org.apache.derby.jdbc.EmbeddedDataSource;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DatabaseAccess {

    /**
     * Created when the class loads; the error dialog in loadEntities also reaches back through
     * this instance to read the database version.
     */
    private static final DatabaseAccess instance = new DatabaseAccess();

    public static DatabaseAccess getInstance() {
        return instance;
    }

    /**
     * Null until setDataSource runs, and set back to null by closeConnection and shutdownDatabase;
     * isOpen only tests this field. getConnection replaces it from dataSource when it has been
     * closed.
     */
    public Connection connection;
    /**
     * Holds every declared field of a class, filled lazily by store; the skip rules for pk,
     * static, excluded and tooling fields are applied on each save, not when caching.
     */
    Map<Class,Field[]> fieldCache = new HashMap<Class,Field[]>();
    /**
     * Keyed by table, insert flag and sorted skip columns. For example, an update of Event that
     * skips {"title", "color"} uses the key "Event_false_color,title".
     */
    private Map<String,StatementBuilder> statementCache = new HashMap<String, StatementBuilder>();
    private EmbeddedDataSource dataSource;
    /**
     * Used both when binding Date parameters and when reading timestamps back, so saved and loaded
     * times go through the same calendar.
     */
    public GregorianCalendar calendar;
    /**
     * Column position to field per class, filled only for SELECT * reads. A null entry marks a
     * column with no matching field, and columnTypeCache is a parallel list holding each field's
     * type at the same index.
     */
    private Map<Class, List<Field>> selectFieldCache = new HashMap<Class, List<Field>>();
    private Map<Class, List<Class>> columnTypeCache = new HashMap<Class, List<Class>>();

    /**
     * Writes the entity to the database. If the pk field is set it will update this entity.
     */
    public final void save(DbEntity entity) {
        try {
            DatabaseAccess.this.store(entity, false);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the parameter list in the order the cached or freshly built SQL expects. An optional
     * forced pk comes first, then the non-skipped fields from the concrete class up through its
     * superclasses, then the pk last for updates. After an insert, the generated key is written
     * back into the entity.
     */
    private synchronized void store(DbEntity entity, boolean forceInsert) throws SQLException {

        // preSave runs before the pk is read, so anything it changes on the entity is what the
        // code below sees.
        if (entity instanceof EntityWithPkPreSave) {
            ((EntityWithPkPreSave) entity).preSave();
        }

        TreeSet<String> skipColumns = null;
        if (entity instanceof SkipColumnsEntity) {
            skipColumns = ((SkipColumnsEntity) entity).getSkipColumnsOnSave();
        }

        // 0 is equivalent to null
        long pk = entity.getPk();
        // A pk of 0 means a new row. forceInsert inserts even with a non-zero pk and binds that pk
        // as an explicit value.
        boolean insert = pk == 0;
        if (forceInsert) {
            insert = true;
        }

        // joinColumns sorts the skip set, so two entities skipping the same columns in a different
        // order share one cached statement.
        String key = tableName(entity.getClass())+ "_" + insert + "_" + joinColumns(skipColumns);
        StatementBuilder stmt = null;

        // Forced inserts neither read nor fill the cache, so a fresh statement is built for each
        // one.
        if (!forceInsert) {
            stmt = statementCache.get(key);
        }
        if (stmt == null) {
            stmt = new StatementBuilder(this, entity, insert, forceInsert, skipColumns).build();
            if (!forceInsert) {
                statementCache.put(key, stmt);
            }
        }

        String sql = stmt.sql;

        Class clazz = entity.getClass();

        List<Object> values = new ArrayList<Object>();

        Set<String> ignored = new HashSet<String>();

        // For a forced insert, the explicit pk is parameter 1, ahead of every field value.
        if (forceInsert) {
            values.add(pk);
        }

        // Subclass fields are added before superclass fields. Values are bound by position, so
        // this order has to match the column order StatementBuilder produced.
        while (clazz != null) {
            Field[] fields = fieldCache.get(clazz);
            if (fields == null) {
                fields = clazz.getDeclaredFields();
                fieldCache.put(clazz, fields);
            }

            for (Field f : fields) {
                try {
                    f.setAccessible(true);

                    String name = f.getName();

                    Object value = f.get(entity);

                    // pk is bound separately, and underscore-prefixed, @ExcludeFromDb and static
                    // fields never become columns.
                    if ("pk".equals(name) || name.startsWith("_") || f.isAnnotationPresent(ExcludeFromDb.class) || ignored.contains(name)
                            || Modifier.isStatic(f.getModifiers())) {
                        continue;
                    }
                    if (name.equals("CREATOR")
                            || name.startsWith("shadow$")
                            || name.startsWith("$change")
                            || name.equals("serialVersionUID")) {
                        continue;
                    }
                    if (skipColumns != null && skipColumns.contains(name)) {
                        continue;
                    }

                    // Enums are stored by ordinal. loadEntities maps the number back by index, so
                    // reordering enum constants changes what stored rows mean.
                    if (value instanceof Enum<?>) {
                        values.add(((Enum<?>)value).ordinal());
                    } else {
                        values.add(value);
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }


            clazz = clazz.getSuperclass();
        }

        // For an update, the pk is the final parameter, after every column value.
        if (!insert) {
            values.add(pk);
        }

        if (insert) {
            PreparedStatement st = getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
            for (int i=0; i<values.size(); i++) {
                bindParameter(st, i, values.get(i));
            }
            st.execute();

            // The generated key is read as an int and written back with setPk, for forced inserts
            // too.
            ResultSet rs = st.getGeneratedKeys();
            rs.next();
            int pk2 = rs.getInt(1);

            entity.setPk(pk2);

            st.close();

            if (forceInsert) {
                // An explicit pk does not move the identity on, so it continues after the highest
                // pk and later inserts do not reuse it.
                String table = tableName(entity.getClass());
                // For example, if the highest pk is 41 the identity restarts at 42. On an empty
                // table queryInt returns 0, so the restart value is 1.
                executeUpdate("ALTER TABLE " + table + " ALTER COLUMN pk RESTART WITH "
                        + (queryInt("SELECT MAX(pk) FROM " + table) + 1), null);
            }
        } else {
            PreparedStatement st = getConnection().prepareStatement(sql);
            for (int i=0; i<values.size(); i++) {
                bindParameter(st, i, values.get(i));
            }
            st.execute();
            st.close();
        }
    }

    /**
     * Returns "" for null or empty; otherwise the names in sorted order joined by commas, for
     * example {"title", "color"} gives "color,title".
     */
    private static String joinColumns(TreeSet<String> skipColumns) {
        if (skipColumns == null || skipColumns.size() == 0) {
            return "";
        } else {
            StringBuilder t = new StringBuilder();
            for (String s : skipColumns) {
                if (t.length() > 0) {
                    t.append(",");
                }
                t.append(s);
            }
            return t.toString();
        }
    }

    @SneakyThrows
    private Connection getConnection() {
        if (connection.isClosed() && dataSource != null) {
            Logger.getGlobal().severe("DATABASE CONNECTION WAS CLOSED");
            connection = dataSource.getConnection();
        }
        return connection;
    }

    /**
     * i is zero-based and JDBC parameters are one-based, hence i+1. Integers, enum ordinals and
     * booleans (as 1 or 0) are bound as longs, Dates as Timestamps through the shared calendar,
     * and Lists as an INT array. Any other type, including null, is bound as SQL null.
     */
    private void bindParameter(final PreparedStatement st, int i, Object v) throws SQLException {
        if (v instanceof String) {
            st.setString(i+1, (String) v);
        } else if (v instanceof Integer) {
            st.setLong(i + 1, (Integer) v);
        } else if (v instanceof Double) {
            st.setDouble(i + 1, (Double) v);
        } else if (v instanceof Float) {
            st.setFloat(i + 1, (Float) v);
        } else if (v instanceof Enum) {
            st.setLong(i + 1, ((Enum<?>) v).ordinal());
        } else if (v instanceof Long) {
            st.setLong(i + 1, (Long) v);
        } else if (v instanceof Date) {
            st.setTimestamp(i + 1, new Timestamp(((Date) v).getTime()), calendar);
        } else if (v instanceof Boolean) {
            st.setLong(i + 1, (Boolean) v ? 1 : 0);
        } else if (v instanceof List) {
            st.setArray(i + 1, getConnection().createArrayOf("INT", ((List) v).toArray()));
        } else if (v instanceof byte[]) {
            st.setBytes(i + 1, (byte[]) v);
        } else {
            st.setObject(i + 1, null);
        }
    }

    /**
     * Loads an entity according to its pk with the given class. Returns null if
     * not found.
     */
    @SuppressWarnings("unchecked")
    public final <T> T findByPk(long pk, Class<T> clazz) {
        // The pk is written into the WHERE clause directly, for example "pk=17", and the first
        // matching row wins.
        List<T> results = DatabaseAccess.this
                .findWhere(clazz, "pk=" + pk, (List<?>) null);

        return (T) (results.size() > 0 ? results.get(0) : null);
    }

    @NotNull
    public synchronized final List<Object[]> queryRows(@NotNull String sql, @NotNull List<? extends Object> parameters) {
        List<Object[]> results = new ArrayList<Object[]>();

        try {
            PreparedStatement st = getConnection().prepareStatement(sql);
            for (int i=0; i<parameters.size(); i++) {
                bindParameter(st, i, parameters.get(i));
            }
            ResultSet rs = st.executeQuery();
            while (rs.next()) {
                Object[] result = new Object[rs.getMetaData().getColumnCount()];
                for (int i=0; i<rs.getMetaData().getColumnCount(); i++) {
                    result[i] = rs.getObject(i + 1);
                }
                results.add(result);
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return results;
    }

    /**
     * The finally block clears both fields even if close fails, so isOpen reports false afterwards
     * and getConnection has no data source to reopen from.
     */
    private synchronized void closeConnection() {
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            connection = null;
            dataSource = null;
        }
    }

    /**
     * True once setDataSource has opened the connection.
     */
    public final boolean isOpen() {
        return connection != null;
    }

    /**
     * The data source is stored before connecting so that getConnection can later reopen a closed
     * connection from it.
     */
    public final void setDataSource(EmbeddedDataSource ds) throws SQLException {
        dataSource = ds;
        Logger.getGlobal().info("GenericDAO.setDataSource opening database " + dataSource.getDatabaseName() + " thread=" + Thread.currentThread().getName());
        connection = ds.getConnection();
        Logger.getGlobal().info("GenericDAO.setDataSource opened database " + dataSource.getDatabaseName());
    }

    /**
     * Returns false only for SQLException; other exceptions pass through. Because the try body
     * declares no checked exception, rethrowing e only ever rethrows an unchecked exception.
     */
    public static boolean tryCreateDatabase(DataFolder dataFolder) {
        try {
            createDatabase(dataFolder);
            return true;
        } catch (Exception e) {
            // createDatabase throws SQLException without declaring it
            if (!(e instanceof SQLException)) {
                throw e;
            }
            e.printStackTrace();
            return false;
        }
    }

    @SneakyThrows
    public static void createDatabase(DataFolder dataFolder) {
        EmbeddedDataSource ds = createDataSource(new File(dataFolder.directory, DatabaseFiles.DATABASE_NAME).getAbsolutePath());
        Connection conn = ds.getConnection();
        conn.close();
    }

    @NotNull
    private static EmbeddedDataSource createDataSource(String databaseFolder) {
        EmbeddedDataSource ds = new EmbeddedDataSource();
        ds.setDatabaseName(databaseFolder);
        ds.setUser("sa");
        ds.setPassword("DATABASE_PASSWORD_PLACEHOLDER");
        ds.setConnectionAttributes("territory=en");
        return ds;
    }

    @SneakyThrows
    public synchronized final void shutdownDatabase() {
        Logger.getGlobal().info("GenericDAO.shutdownDatabase start database=" + (dataSource != null ? dataSource.getDatabaseName() : "null"));
        SQLException deferredException = null;
        if (connection != null) {
            try {
                connection.close();
                Logger.getGlobal().info("GenericDAO.shutdownDatabase closed primary connection");
            } catch (SQLException e) {
                deferredException = e;
            } finally {
                connection = null;
            }
        }
        // The field is cleared before the shutdown connection, so getConnection cannot reopen the
        // database from it in the meantime.
        EmbeddedDataSource shutdownDataSource = dataSource;
        dataSource = null;
        if (shutdownDataSource == null) {
            if (deferredException != null) {
                throw deferredException;
            }
            return;
        }

        // A separate data source with the same database name carries the shutdown attribute,
        // leaving the original untouched.
        EmbeddedDataSource sds = createDataSource(shutdownDataSource.getDatabaseName());
        sds.setShutdownDatabase("shutdown");

        try {
            Connection conn = sds.getConnection();
            if (conn != null) {
                conn.close();
            }
        } catch (SQLException e) {
            SQLException ex = e;
            String sqlCode = ex.getSQLState();
            Logger.getGlobal().info("GenericDAO.shutdownDatabase Derby shutdown result sqlState=" + sqlCode + " message=" + ex.getLocalizedMessage());
            // Known successful Derby shutdown cases.
            if (!"XJ015".equals(sqlCode) && !"08006".equals(sqlCode)) {
                throw ex;
            }
        }
        if (deferredException != null) {
            throw deferredException;
        }
    }

    /**
     * A failed shutdown is printed, and closeConnection then makes sure both the connection and
     * the data source fields are cleared.
     */
    public synchronized final void close2() {
        try {
            shutdownDatabase();
        } catch (Exception e) {
            // shutdownDatabase throws SQLException without declaring it
            if (!(e instanceof SQLException)) {
                throw e;
            }
            e.printStackTrace();
            closeConnection();
        }
    }

    /**
     * "1=1" matches every row, so this returns the whole table.
     */
    public final <T> List<T> findAll(Class<T> clazz) {
        return DatabaseAccess.this
                .findWhere(clazz, "1=1", (List<?>) null);
    }

    /**
     * whereClause is placed into the SQL verbatim, and its ? placeholders are bound from params in
     * order. A null params list binds nothing.
     */
    public final <T> List<T> findWhere(Class<T> clazz, String whereClause,
                                       List<?> params) {
        return loadEntities(clazz, "SELECT * FROM " + tableName(clazz)
                + " WHERE " + whereClause, params, null);
    }

    /**
     * The first parameter is its own argument, so a bare null picks the List form above.
     */
    public final <T> List<T> findWhere(Class<T> clazz, String whereClause,
                                       Object param, Object... moreParams) {
        List<Object> params = new ArrayList<Object>();
        params.add(param);
        params.addAll(Arrays.asList(moreParams));
        return loadEntities(clazz, "SELECT * FROM " + tableName(clazz)
                + " WHERE " + whereClause, params, null);
    }

    /**
     * columnNameString has to begin with the SELECT keyword, since only FROM and the rest are
     * appended. With an entityProcessor, each entity goes to the processor and the return value is
     * null.
     */
    public final List<? extends DbEntity> queryColumnsWhere(Class clazz, String columnNameString, String whereClause, EntityProcessor entityProcessor) {
        return loadEntities(clazz, columnNameString +
                " FROM " + tableName(clazz)
                + " WHERE " + whereClause, (List<?>) null, entityProcessor);
    }

    /**
     * Load data using the sql.
     */
    @SuppressWarnings("unchecked")
    private synchronized <T> List<T> loadEntities(Class<T> clazz,
                                                  String selectStatement, List<?> parameters, EntityProcessor entityProcessor) {
        List<T> results = new ArrayList<T>();
        try {

            // The check is on the literal prefix, so "select * from" in lower case builds its own
            // mapping each time.
            boolean isSelectStarOptimized = StringUtils.startsWith(selectStatement, "SELECT * FROM");
            // Only SELECT * shares the cached column mapping; other column lists build their own.
            List<Field> foundFields = isSelectStarOptimized ? selectFieldCache.get(clazz) : null;
            List<Class> columnTypes = isSelectStarOptimized ? columnTypeCache.get(clazz) : null;

            // For SimpleEvent, * is replaced by an explicit list of its own declared fields, so
            // column positions line up one to one with the cached field list. For example, "SELECT
            // * FROM Event WHERE pk=3" becomes "SELECT <joined names> FROM Event WHERE pk=3".
            if (clazz == SimpleEvent.class && selectStatement.startsWith("SELECT * FROM")) {
                if (foundFields == null) {
                    foundFields = new ArrayList<Field>();
                    columnTypes = new ArrayList<Class>();
                    for (Field f : clazz.getDeclaredFields()) {
                        if (!f.getName().startsWith("_") && !f.isAnnotationPresent(ExcludeFromDb.class)
                                && !Modifier.isStatic(f.getModifiers())) {
                            f.setAccessible(true);
                            foundFields.add(f);
                            columnTypes.add(f.getType());
                        }
                    }
                    selectFieldCache.put(clazz, foundFields);
                    columnTypeCache.put(clazz, columnTypes);
                }
                selectStatement = "SELECT " + MailUtils.INSTANCE.joinFieldNames(foundFields) + " FROM"
                        + selectStatement.substring("SELECT * FROM".length());
            }

            PreparedStatement st = getConnection().prepareStatement(selectStatement);
            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    bindParameter(st, i, parameters.get(i));
                }
            }
            ResultSet rs = st.executeQuery();
            // Prepare fields.
            List<Field> fields = null;
            List<Class> types = null;
            // These lists are filled by column position while the first row is read, and then
            // become the mapping for every later row.
            if (foundFields == null) {
                fields = new ArrayList<Field>();
                types = new ArrayList<Class>();
            }
            while (rs.next()) {
                try {
                    // A row whose entity cannot be created is printed and skipped. The cast means
                    // clazz has to be a DbEntity.
                    DbEntity entity = (DbEntity) clazz.newInstance();
                    // With a processor, entities are handed over one at a time below and never
                    // collected.
                    if (entityProcessor == null) {
                        results.add((T) entity);
                    }

                    for (int i = 0; i < rs.getMetaData().getColumnCount(); i++) {
                        // Derby reports unquoted column names in upper case. Lower-casing them
                        // lets getDeclaredField find lower-case field names directly, and the loop
                        // below falls back to a case-insensitive scan for others.
                        String name = rs.getMetaData().getColumnName(i + 1).toLowerCase();

                        Field f = null;
                        Class<?> type;

                        if (foundFields == null) {
                            // Search the field.

                            Class<?> currentClass = clazz;

                            try {
                                while (f == null) {
                                    try {
                                        f = currentClass.getDeclaredField(name);
                                    } catch (NoSuchFieldException e) {
                                        // the field wasn't found, try harder
                                        for (Field f2 : currentClass
                                                .getDeclaredFields()) {
                                            if (StringUtils.equalsIgnoreCase(name,
                                                    f2.getName())) {
                                                f = f2;
                                                break;
                                            }
                                        }

                                    } catch (SecurityException e) {
                                        e.printStackTrace();
                                    }
                                    if (f != null) {
                                        f.setAccessible(true);
                                    } else {
                                        // Move to superclass
                                        if (currentClass != SimpleEvent.class) {
                                            currentClass = currentClass
                                                    .getSuperclass();
                                        } else {
                                            break;
                                        }
                                    }
                                }
                            } catch (NullPointerException e) {
                                // The end of the class hierarchy was reached without a
                                // corresponding field. Print detailed error message.
                                e.printStackTrace();

                                String tableName = rs.getMetaData().getTableName(i + 1);
                                tableName = StringUtils.defaultIfBlank(tableName, tableName(clazz));
                                System.err.println("Field " + name + " not found in class for table "
                                        + tableName + "!");
                                final String finalName = name;
                                final String finalTableName = tableName;

                                // The alert must be built on the FX thread. Its text includes the
                                // stored DBVERSION, which stays 0 if it is missing or cannot be
                                // read, and the build number. Its two extra buttons open the logs
                                // or the data directory.
                                DialogUtils.runOnFxThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        int version = 0;
                                        try {
                                            String sql = "SELECT value FROM DbProperty WHERE name='DBVERSION'";
                                            String versionText = instance.queryString(sql);
                                            versionText = StringUtils.defaultString(versionText, "0");
                                            version = Integer.parseInt(versionText);
                                        } catch (Throwable e) {
                                            e.printStackTrace();
                                        }

                                        Alert alert = new Alert(Alert.AlertType.ERROR);
                                        alert.setContentText("Field " + finalName
                                                + " not found in class for table "
                                                + finalTableName + "! (db version " + version + ", build " + BuildInfo.getBuildNumber() + ")");

                                        ButtonType bt = new ButtonType("Show Logs");
                                        alert.getButtonTypes().add(bt);

                                        ButtonType b2 = new ButtonType("Show PrileLia data");
                                        alert.getButtonTypes().add(b2);

                                        Optional<ButtonType> bo = alert.showAndWait();

                                        if (bo.isPresent()) {
                                            if (bo.get() == bt) {
                                                SettingsSystem.showLogsDirectory();
                                            }
                                        }
                                        if (bo.isPresent()) {
                                            if (bo.get() == b2) {
                                                SettingsSystem.showPrileLiaDirectory();
                                            }
                                        }
                                    } });

                                // The column is left unset; its place is kept so later rows map
                                // each column to the same field.
                                fields.add(null);
                                types.add(null);
                                continue;
                            }

                            // A null slot keeps later columns at their own positions in the
                            // mapping.
                            if (f == null) {
                                // No corresponding field found in class.
                                fields.add(null);
                                types.add(null);
                                continue;
                            }

                            fields.add(f);
                            type = f.getType();
                            types.add(type);
                        } else {
                            // The cached mapping is used by position, so it assumes every query on
                            // this class returns its columns in the same order.
                            f = foundFields.get(i);
                            type = columnTypes.get(i);
                            if (f == null) {
                                continue;
                            }
                        }

                        // Conversion is chosen by the field's declared type. Types not listed
                        // here, such as List, are left as the constructor set them.
                        if (type == String.class) {
                            f.set(entity, rs.getString(i + 1));
                        } else if (type == long.class) {
                            f.setLong(entity, rs.getLong(i + 1));
                        } else if (type == Date.class) {
                            try {
                                Timestamp timestamp = rs.getTimestamp(i + 1,
                                        calendar);
                                if (timestamp != null) {
                                    Date d = new Date(timestamp.getTime());
                                    f.set(entity, d);
                                } else {
                                    f.set(entity, null);
                                }
                            } catch (IllegalArgumentException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (SQLException e) {
                                e.printStackTrace();
                            }
                        } else if (type.isEnum()) {
                            Class<Enum> enumClass = (Class<Enum>) type;
                            int v = rs.getInt(i + 1);
                            Object[] enums = enumClass.getEnumConstants();
                            // An out-of-range ordinal falls back to the first constant and is
                            // logged; for example, a stored 5 for a three-constant enum yields
                            // enums[0].
                            if (v < 0 || v >= enums.length) {
                                f.set(entity, enums[0]);
                                Logger.getGlobal().severe("Unknown enum value! index=" + v + " element0=" + enums[0].toString());
                            } else {
                                f.set(entity, enums[v]);
                            }

                        } else if (type == int.class) {
                            f.setInt(entity, rs.getInt(i + 1));
                        } else if (type == Integer.class) {
                            // getInt returns 0 for SQL NULL, so a boxed Integer or Long field
                            // receives 0 rather than null. The Boolean branch below, by contrast,
                            // keeps null.
                            f.set(entity, new Integer(rs.getInt(i + 1)));
                        } else if (type == Long.class) {
                            f.set(entity, new Long(rs.getLong(i + 1)));

                        } else if (type == double.class) {
                            f.setDouble(entity, rs.getDouble(i + 1));
                        } else if (type == float.class) {
                            f.setFloat(entity, rs.getFloat(i + 1));
                        } else if (type == boolean.class) {
                            f.setBoolean(entity, rs.getBoolean(i + 1));

                        } else if (type == Boolean.class) {
                            Object value = rs.getObject(i + 1);
                            if (value == null) {
                                f.set(entity, null);
                            } else {
                                f.set(entity, (Boolean) value);
                            }
                        } else if (type == byte[].class) {
                            f.set(entity, rs.getBytes(i + 1));
                        }

                    }
                    // The mapping built from the first row is kept for the remaining rows and is
                    // stored in the caches only for SELECT * queries.
                    if (foundFields == null) {
                        foundFields = fields;
                        columnTypes = types;
                        if (isSelectStarOptimized) {
                            selectFieldCache.put(clazz, foundFields);
                            columnTypeCache.put(clazz, columnTypes);
                        }
                    }

                    // hasLoaded runs after every column has been set and before the processor sees
                    // the entity.
                    if (entity instanceof LoadAwareEntity) {
                        ((LoadAwareEntity) entity).hasLoaded();
                    }

                    if (entityProcessor != null) {
                        entityProcessor.processEntity(entity);
                    }
                } catch (InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            rs.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // On an SQLException the list holds whatever was loaded before the error.
        if (entityProcessor != null) {
            return null;
        } else {
            return results;
        }

    }

    /**
     * Executes the given select or update statement.
     */
    public synchronized final void executeUpdate(String statement,
                                                 List<?> parameters) {
        if (parameters == null) {
            executeStatement(statement, null);
        } else {
            executeStatement(statement, parameters);
        }
    }

    /**
     * Failures are printed and not reported to the caller.
     */
    private synchronized void executeStatement(String statement,
                                               List<?> parameters) {
        try {
            PreparedStatement st = getConnection().prepareStatement(statement);
            if (parameters != null) {
                for (int i = 0; i < parameters.size(); i++) {
                    bindParameter(st, i, parameters.get(i));
                }
            }
            st.execute();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes by pk from the entity's table; the pk goes into the SQL text directly.
     */
    public final void delete(DbEntity entity) {
        DatabaseAccess.this.deleteWhere("pk=" + entity.getPk(),
                entity.getClass(), (List<?>) null);

    }

    public final void deleteWhere(String whereClause, Class<?> clazz,
                                  List<?> params) {
        executeUpdate("DELETE FROM " + tableName(clazz) + " WHERE "
                + whereClause, params);
    }

    /**
     * The first parameter is its own argument, so a bare null picks the List form above.
     */
    public final void deleteWhere(String whereClause, Class<?> clazz,
                                  String param, String... moreParams) {
        List<String> params = new ArrayList<String>();
        params.add(param);
        params.addAll(Arrays.asList(moreParams));
        executeUpdate("DELETE FROM " + tableName(clazz) + " WHERE "
                + whereClause, params);
    }

    /**
     * The entity keeps its own pk as an explicit value, and the table identity is then moved past
     * the highest pk.
     */
    public final void insert(DbEntity entity) {
        try {
            DatabaseAccess.this.store(entity, true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Auto-commit is off while r runs, so every statement r issues through this instance shares
     * the one connection and the one transaction. Under JDBC, turning auto-commit back on commits
     * the open transaction. An SQLException rolls back and is printed; a RuntimeException rolls
     * back and is rethrown.
     */
    public final synchronized void runInTransaction(Runnable r) {
        try {
            getConnection().setAutoCommit(false);
            r.run();
            getConnection().setAutoCommit(true);
            getConnection().commit();
        } catch (SQLException e) {
            e.printStackTrace();
            rollbackQuietly();
        } catch (RuntimeException e) {
            rollbackQuietly();
            throw e;
        }
    }

    @Nullable
    public final <T> T findFirst(Class<T> clazz, String whereClause, List<Object> params) {
        List<T> results = DatabaseAccess.this.findWhere(clazz, whereClause, params);

        if (results.size() > 0) {
            return results.get(0);
        } else {
            return null;
        }
    }

    /**
     * Same transaction handling as runInTransaction, but the callback receives the raw connection
     * field to issue its own statements.
     */
    public final synchronized void runTransaction(ConnectionCallback p) {
        try {
            getConnection().setAutoCommit(false);
            p.runInTransaction(connection);
            getConnection().setAutoCommit(true);
            getConnection().commit();
        } catch (SQLException e) {
            e.printStackTrace();
            rollbackQuietly();
        } catch (RuntimeException e) {
            rollbackQuietly();
            throw e;
        }
    }

    /**
     * The rollback and the auto-commit reset are tried independently, so a failed rollback still
     * leaves auto-commit switched back on.
     */
    private void rollbackQuietly() {
        try {
            getConnection().rollback();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        try {
            getConnection().setAutoCommit(true);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes the cached non-system images and loads the system icons.
     */
    public synchronized final void resetSystemIcons() {
        executeUpdate("DELETE FROM CachedWeblinkImage WHERE systemIcon=FALSE", null);
        loadSystemIcons();
    }

    /**
     * Loads the system icons and inserts them into the database.
     */
    private synchronized void loadSystemIcons() {
        String baseURL = "http://www.iconhost.example/icons/";

        String iconNames[] = { "CheckGreen.png", "CheckOrange.png",
                "CheckRed.png", "GreenButton.png", "OrangeButton.png",
                "RedButton.png", "PinGreen.png", "PinYellow.png",
                "PinOrange.png", "PinRed.png", "PinBlue.png", "heart.png",
                "note.png", "paw.png", "snow.png", "speak.png",
                "thinking.png" };

        try {
            getConnection().setAutoCommit(false);

            for (int i = 0; i < iconNames.length; i++) {
                try {
                    InputStream is = getClass().getResourceAsStream("/com/prilelia/desktop/controller/eventicons/"+iconNames[i].toLowerCase());
                    byte buf[] = new byte[is.available()];
                    is.read(buf);
                    is.close();

                    CachedWeblinkImage cwi = new CachedWeblinkImage();
                    cwi.setUrl(baseURL + iconNames[i]);
                    cwi.setImage(buf);
                    cwi.setSystemIcon(true);
                    save(cwi);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            getConnection().commit();

        } catch (SQLException e) {
            e.printStackTrace();
        } finally {
            try {
                getConnection().setAutoCommit(true);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The table is the simple class name, for example
     * "com.prilelia.desktop.model.db.CachedWeblinkImage" gives "CachedWeblinkImage". SimpleEvent
     * shares the Event table.
     */
    static String tableName(Class<?> clazz) {
        String className = clazz.getName();
        if (className.equals("com.prilelia.desktop.model.db.SimpleEvent")) {
            className = "com.prilelia.desktop.model.db.Event";
        }

        int index = className.lastIndexOf(".");
        if (index > 0) {
            return className.substring(className.lastIndexOf(".") + 1);
        }
        return className;
    }

    /**
     * Reads the first column of the first row; 0 when there are no rows, when the value is SQL
     * NULL, or when an SQLException occurs.
     */
    public synchronized final int queryInt(String sql) {
        try {
            PreparedStatement st = getConnection().prepareStatement(sql);
            ResultSet rs = st.executeQuery();
            int result = 0;
            if (rs.next()) {
                result = rs.getInt(1);
            }
            rs.close();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Reads the first column of the first row; null when there are no rows, when the value is SQL
     * NULL, or when an SQLException occurs.
     */
    public synchronized final String queryString(String sql) {
        try {
            PreparedStatement st = getConnection().prepareStatement(sql);
            ResultSet rs = st.executeQuery();
            String result = null;
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            return result;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Looks only at the class's own declared fields, not its superclasses, and uses the same
     * filter as the SimpleEvent mapping in loadEntities plus the given skip names. Unlike store,
     * it does not exclude a field named pk.
     */
    public static String buildColumnList(Class<? extends DbEntity> eventClass, Set<String> skippedColumns) {
        List<Field> fields = new ArrayList<Field>();
        for (Field f : eventClass.getDeclaredFields()) {
            if (!f.getName().startsWith("_") && !f.isAnnotationPresent(ExcludeFromDb.class)
                    && !Modifier.isStatic(f.getModifiers())) {
                f.setAccessible(true);
                if (!skippedColumns.contains(f.getName())) {
                    fields.add(f);
                }
            }
        }
        return MailUtils.INSTANCE.joinFieldNames(fields);
    }

}
