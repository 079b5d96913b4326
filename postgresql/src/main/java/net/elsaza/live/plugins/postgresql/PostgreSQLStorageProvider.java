/*
 * Stores events as jsonb rows in PostgreSQL, one table per event type inside the events schema,
 * and serves time-bounded queries, deletes, statistics and index requests over those tables. A
 * write goes through flow. It first makes sure the type's table exists, then, in one transaction,
 * deletes rows matched by the event's overwrite properties and inserts the event. A type too long
 * for a table name is stored under a truncated SHA-256 hash, recorded in a mapping table. The
 * cachedTypes and cachedMappingTypes caches are filled by init and kept in step by table creation
 * and deleteAll; query and delete return nothing for types missing from cachedTypes. PreparedQuery
 * turns a StorageQuery into select, count and delete SQL with bound parameters, while index
 * creation and dropping run on a separate executor, bounded by a semaphore.
 */
package net.elsaza.live.plugins.postgresql;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.hash.Hashing;

import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import net.elsaza.live.EmptyEventIterator;
import net.elsaza.live.Event;
import net.elsaza.live.EventIterator;
import net.elsaza.live.IndexDef;
import net.elsaza.live.IndexInfo;
import net.elsaza.live.LiveJson;
import net.elsaza.live.StorageProvider;
import net.elsaza.live.StorageQuery;
import net.elsaza.live.StorageQueryOptions;
import net.elsaza.live.StorageStatistics;
import net.elsaza.live.TypeStatistics;
import net.elsaza.pipes.PipeException;
import net.elsaza.pipes.filters.AndFilter;
import net.elsaza.pipes.filters.Filter;
import net.elsaza.pipes.filters.FilterVisitor;
import net.elsaza.pipes.filters.NotFilter;
import net.elsaza.pipes.filters.OrFilter;
import net.elsaza.pipes.filters.Segment;
import net.elsaza.pipes.filters.TermFilter;
import net.elsaza.pipes.types.Type;

import org.jetbrains.annotations.NotNull;
import org.postgresql.PGConnection;
import org.postgresql.util.PGobject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All shared state sits in the two name caches, the per-type lock cache and two counters, so a
 * single instance can serve writers, readers and index work at once; each mutable field is a
 * concurrent collection, a Guava cache or an atomic.
 */
@SuppressWarnings("squid:S1192")
public class PostgreSQLStorageProvider implements StorageProvider {

    /**
     * A type longer than 59 characters is stored under a hashed name; at exactly 59 characters the
     * suffixed table name is 59 + 4 = 63 characters long.
     */
    static final int MAX_TYPE_LENGTH = 59;
    /**
     * Number of hex characters kept from the SHA-256 digest, which is 64 characters in full; a
     * hashed table name carries no suffix.
     */
    static final int MAX_HASH_LENGTH = 32;

    static final String SCHEMA_NAME = "events";
    /**
     * Appended to every type of ordinary length; listTypes and statistics strip exactly these 4
     * characters to get the type name back.
     */
    static final String TABLE_NAME_SUFFIX = "_evt";
    static final String COLUMN_NAME = "event";
    static final String ID_COLUMN_NAME = "id";
    /**
     * Columns of the big_name_mapping table: original holds the full type as primary key, and
     * hashed holds its unique table name.
     */
    static final String MAPPING_TYPE_ORIGINAL_COLUMN_NAME = "original";
    static final String MAPPING_TYPE_HASHED_COLUMN_NAME = "hashed";
    private static final Logger LOGGER = LoggerFactory.getLogger(PostgreSQLStorageProvider.class);
    private static final String DATA_TYPE = "jsonb";
    private static final String ID_DATA_TYPE = "bigserial";
    static final String MAPPING_TYPE_DATA_TYPE = "TEXT";
    private static final Splitter NESTED_FIELD_SPLITTER = Splitter.on('.');
    private static final Joiner NESTED_FIELD_JOINER = Joiner.on('.');
    /**
     * Matches an index column expression made of event followed by -> steps, each ending in
     * ::text, with optional parentheses; group 1 holds the arrow chain. For ((event -> 'a'::text)
     * -> 'b'::text), group 1 is -> 'a'::text) -> 'b'::text).
     */
    private static final Pattern INDEX_PATTERN = Pattern.compile("\\s*\\(*\\s*\\(?\\s*event\\s*((?:->.*?::text\\s*\\)?\\s*)+)\\s*\\)?\\s*");
    /**
     * Splits the arrow chain on ->; the first piece is the empty text before the first arrow, and
     * each later piece, such as 'a'::text), gives the quoted name a through INDEX_FIELD_PATTERN.
     */
    private static final Splitter INDEX_FIELD_SPLITTER = Splitter.on("->").trimResults();
    private static final Pattern INDEX_FIELD_PATTERN = Pattern.compile("'(.*?)'(?:::text)?\\)?");
    /**
     * Top-level control keys that are removed from an event before it is stored; if any of them is
     * present, the doNotStore lookup also runs.
     */
    private static final List<String> DO_NOT_STORE = Arrays.asList("_control", "__control", "__overwrite");
    static final String BIG_NAME_TABLE_MAPPING = "big_name_mapping";

    private final ConnectionSharingDataSource dataSource;
    private final int defaultFetchSize;
    /**
     * Fetch size used when the query options ask for a reduced batch size; defaultFetchSize is
     * used otherwise.
     */
    private final int reducedFetchSize;
    /**
     * When set, each flow transaction turns off synchronous commit for itself alone.
     */
    private final boolean asynchronousCommit;
    /**
     * When set and INFO logging is on, each count and select query is first run under EXPLAIN and
     * its plan is logged.
     */
    private final boolean explain;
    /**
     * Normalized type names whose tables are known to exist; the set also serves as the monitor
     * that serializes table creation and dropping.
     */
    private final Set<String> cachedTypes = ConcurrentHashMap.newKeySet();
    /**
     * Maps each over-length type to its hashed table name; types of 59 characters or fewer never
     * appear here.
     */
    private final Map<String, String> cachedMappingTypes = new ConcurrentHashMap<>();
    /**
     * Caps at maxIndexConnections the number of ensureIndex and dropIndex calls that can wait on
     * index work at the same time.
     */
    private final Semaphore indexSemaphore;
    private final ExecutorService indexExecutor;
    /**
     * When false, indexes that carry a filter condition are ignored when looking for an existing
     * index.
     */
    private final boolean acceptPartialIndexesOnCheck;
    /**
     * Handed to each PostgreSQLEventIterator; storeCount counts committed flow calls.
     */
    private final AtomicInteger fetchCount = new AtomicInteger();
    private final AtomicInteger storeCount = new AtomicInteger();
    /**
     * One lock per type for ensureIndex. Weak values let an unused lock be collected; while a
     * caller holds the lock it keeps a strong reference, so a concurrent caller for the same type
     * receives the same lock.
     */
    private final LoadingCache<String, Lock> locksByTable = CacheBuilder.newBuilder()
        .weakValues()
        .build(CacheLoader.from((k) -> new ReentrantLock()));

    /**
     * Stores settings only; no database access happens until init.
     */
    public PostgreSQLStorageProvider(ConnectionSharingDataSource dataSource, int defaultFetchSize, int reducedFetchSize, boolean asynchronousCommit, boolean explain, int maxIndexConnections, ExecutorService indexExecutor, boolean acceptPartialIndexesOnCheck) {
        this.dataSource = dataSource;
        this.defaultFetchSize = defaultFetchSize;
        this.reducedFetchSize = reducedFetchSize;
        this.asynchronousCommit = asynchronousCommit;
        this.explain = explain;
        this.indexSemaphore = new Semaphore(maxIndexConnections);
        this.indexExecutor = indexExecutor;
        this.acceptPartialIndexesOnCheck = acceptPartialIndexesOnCheck;
    }

    /**
     * Normalizes the name and then quotes it, so the argument is used as the table name as given,
     * with no suffix added and no mapping lookup.
     */
    private static String qualifiedTableName(Connection connection, String tableName) throws SQLException {
        tableName = Event.normalize(tableName);
        return qualifiedRelationName(connection, tableName);
    }

    /**
     * Resolves the table name through the caches, so an over-length type must already be present
     * in cachedMappingTypes.
     */
    @NotNull
    String qualifiedTableNameQueryingMappedTypesCache(Connection connection, @NotNull String type) throws SQLException {
        final String simpleTableName = getSimpleTableNameFromTypesCache(type);
        return qualifiedRelationName(connection, simpleTableName);
    }

    private static String qualifiedRelationName(Connection connection, String relationName) throws SQLException {
        // Prefixes the events schema; the relation name is quoted by the driver, while the schema
        // name is a constant and stays unquoted.
        return SCHEMA_NAME + "." + escapeIdentifier(connection, relationName);
    }

    private static String escapeIdentifier(Connection connection, String identifier) throws SQLException {
        // Both escape helpers use the PostgreSQL driver's own escaping, which requires unwrapping
        // the connection to PGConnection.
        return connection.unwrap(PGConnection.class).escapeIdentifier(identifier);
    }

    private static String escapeLiteral(Connection connection, String literal) throws SQLException {
        return connection.unwrap(PGConnection.class).escapeLiteral(literal);
    }

    private static void createIndex(Connection connection, String qualifiedTableName, List<String> properties, boolean concurrent) throws SQLException, PipeException {
        createIndex(connection, qualifiedTableName, properties, Optional.empty(), concurrent);
    }

    /**
     * The second argument is qualified as given, normalized but with no suffix and no mapping
     * lookup; ensureIndex passes it a table name that is already resolved.
     */
    private static void createIndex(Connection connection, String type, IndexDef index, boolean concurrent) throws SQLException, PipeException {
        createIndex(connection, qualifiedTableName(connection, type), index.properties(),
                index.partial() != null ? Optional.of(index.partial()) : Optional.empty(), concurrent);
    }

    /**
     * Builds one expression per property and walks nested names with ->. For properties [a.b, c],
     * the column list is ((event->'a'->'b'),(event->'c')). For a partial index, the filter
     * rendered by PartialFilterVisitor follows after a space. The index gets no explicit name, so
     * later lookups find it by its expressions through getIndexesFromTable.
     */
    private static void createIndex(Connection connection, String qualifiedTableName, List<String> properties,
                                    Optional<Filter> partialIndexExpression, boolean concurrent) throws SQLException, PipeException {
        try (Statement statement = connection.createStatement()) {
            StringBuilder sql = new StringBuilder();
            sql.append("CREATE INDEX ");
            if (concurrent) {
                sql.append("CONCURRENTLY ");
            }
            sql.append("ON ").append(qualifiedTableName).append(" (");

            int i = 0;
            for (String property : properties) {
                sql.append("(").append(COLUMN_NAME);
                for (String name : NESTED_FIELD_SPLITTER.split(property)) {
                    sql.append("->'").append(escapeLiteral(connection, name)).append('\'');
                }
                // The last property closes its expression with ) alone; every earlier property
                // adds ), as the separator.
                if(++i == properties.size()) {
                    sql.append(")");
                    continue;
                }
                sql.append("),");
            }
            sql.append(")");

            if (partialIndexExpression.isPresent()) {
                PartialFilterVisitor visitor = new PartialFilterVisitor(connection, sql.append(" "));
                visitor.visit(partialIndexExpression.get());
            }

            String sqlString = sql.toString();
            LOGGER.trace(sqlString);
            statement.executeUpdate(sqlString);
        }
    }

    /**
     * Returns the first index whose extracted field list equals properties exactly, in the same
     * order and length; [a, b] matches neither (a, b, c) nor (b, a).
     */
    private static Optional<String> getIndexName(Connection connection, String table_name, List<String> properties, boolean acceptPartial) throws SQLException {
        Map<String, List<String>> indexes = getIndexesFromTable(connection, table_name, acceptPartial);
        return indexes.keySet().stream()
                .filter(indexName -> indexes.get(indexName).equals(properties))
                .findFirst();
    }

    private static Map<String, List<String>> getIndexesFromTable(Connection connection, String table_name, boolean acceptPartialIndexesOnCheck) throws SQLException {
        Map<String, List<String>> indexes = new LinkedHashMap<>();
        // JDBC metadata returns one row per index column, ordered by position within each index;
        // table_name here is the unquoted simple table name.
        try (ResultSet resultSet = connection.getMetaData().getIndexInfo(null, SCHEMA_NAME, table_name, false, false)) {

            while (resultSet.next()) {

                //Skip entries without a sort order
                if (resultSet.getString("ASC_OR_DESC") == null) {
                    continue;
                }

                //Indexes with filters only count when partial indexes are accepted
                if (!acceptPartialIndexesOnCheck && resultSet.getString("FILTER_CONDITION") != null) {
                    continue;
                }

                // Plain columns such as id do not match INDEX_PATTERN and give null, so the
                // primary-key index never appears as a field list.
                String indexField = indexField(resultSet.getString("COLUMN_NAME"));
                if (Strings.isNullOrEmpty(indexField)) {
                    continue;
                }
                // The LinkedHashMap keeps indexes in metadata order, so getIndexName's findFirst
                // picks the earliest match.
                List<String> fields = indexes.computeIfAbsent(resultSet.getString("INDEX_NAME"), s -> new ArrayList<>());
                fields.add(indexField);
            }
        }
        return indexes;
    }

    /**
     * Returns the dotted path for an index expression, or null when the expression or any arrow
     * step fails to match. For ((event -> 'timestamp'::text)) the result is timestamp; for the
     * two-step example at INDEX_PATTERN it is a.b.
     */
    static String indexField(String columnName) {
        Matcher matcher = INDEX_PATTERN.matcher(columnName);
        if (!matcher.matches()) {
            return null;
        }
        List<String> result = new ArrayList<>();
        boolean first = true;
        for (String part : INDEX_FIELD_SPLITTER.split(matcher.group(1))) {
            if (first) {
                first = false;
                continue;
            }
            Matcher fieldMatcher = INDEX_FIELD_PATTERN.matcher(part);
            if (!fieldMatcher.matches()) {
                return null;
            }
            result.add(fieldMatcher.group(1));
        }
        return NESTED_FIELD_JOINER.join(result);
    }

    /**
     * SET LOCAL lasts only until the current transaction ends, so it has to run after auto-commit
     * is switched off.
     */
    private static void setLocalAsynchronousCommit(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.executeUpdate("SET LOCAL synchronous_commit TO OFF");
        }
    }

    /**
     * Deletes rows of the event's type whose stored values equal the overwrite values, with one
     * condition per property joined by AND. For {a.b: 1, c: x}, the clause is event->?->? = ? AND
     * event->? = ?, bound as a, b, 1 as jsonb, c, x as jsonb, in that order.
     */
    private void overwriteEvent(Connection connection, Event event, Map<String, Object> overwrite) throws SQLException {
        List<String> conditions = new ArrayList<>();
        List<Object> parameters = new ArrayList<>();
        for (Map.Entry<String, Object> e : overwrite.entrySet()) {
            StringBuilder condition = new StringBuilder(COLUMN_NAME);
            for (String name : NESTED_FIELD_SPLITTER.split(e.getKey())) {
                condition.append("->?");
                parameters.add(name);
            }
            conditions.add(condition.append(" = ?").toString());
            // The compared value is bound as jsonb, so the test is jsonb equality rather than text
            // equality.
            parameters.add(jsonObject(e.getValue()));
        }

        String sql = "DELETE FROM "
                + qualifiedTableNameQueryingMappedTypesCache(connection, event.type())
                + " WHERE " + Joiner.on(" AND ").join(conditions);

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            int i = 0;
            for (Object parameter : parameters) {
                preparedStatement.setObject(++i, parameter);
            }

            LOGGER.trace(sql);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Stores the event as one jsonb value. A copy is made only when a control key is present, and
     * the doNotStore keys are removed from that copy, so the event itself stays unchanged.
     */
    private void insertEvent(Connection connection, Event event) throws SQLException {
        List<String> doNotStore = doNotStore(event);
        Map<String, Object> insertingObject;
        if (doNotStore.isEmpty()) {
            insertingObject = event;
        } else {
            // Removal works on top-level keys only; a dotted name is treated as one literal key.
            insertingObject = new LinkedHashMap<>(event);
            for (String key : doNotStore) {
                insertingObject.remove(key);
            }
        }

        String sql = "INSERT INTO "
                + qualifiedTableNameQueryingMappedTypesCache(connection, event.type())
                + " (" + COLUMN_NAME + ") VALUES (?)";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setObject(1, jsonObject(insertingObject));

            LOGGER.trace(sql);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Wraps any value as a PGobject of type jsonb using LiveJson serialization; the checked
     * SQLException is rethrown unchecked so the helper can be used inside builder chains and
     * lambdas.
     */
    private static Object jsonObject(Object value) {
        try {
            PGobject object = new PGobject();
            object.setType(DATA_TYPE);
            object.setValue(LiveJson.toJson(value));
            return object;
        } catch (SQLException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Resolves each overwrite property path against the event's nested maps; a path that reaches a
     * missing key or a non-map value maps to null. Returns an empty map when the event names no
     * overwrite properties, which makes flow skip the delete.
     */
    private static Map<String, Object> overwrite(Event event) {
        List<String> properties = event.getOverwriteProps();
        if (properties == null)
            return Collections.emptyMap();
        Map<String, Object> overwrite = new LinkedHashMap<>();
        for (String property : properties) {
            Object mapOrValue = event;
            for (String name : NESTED_FIELD_SPLITTER.split(property)) {
                mapOrValue = mapOrValue instanceof Map ? ((Map<?, ?>) mapOrValue).get(name) : null;
            }
            overwrite.put(property, mapOrValue);
        }
        return overwrite;
    }

    /**
     * Collects the keys to strip: the three control keys, plus doNotStore entries from the
     * _control and __control maps. Each entry can be a single string or an iterable of strings;
     * non-string elements are ignored.
     */
    private static List<String> doNotStore(Event event) {

        // Without any control key, the event's doNotStore settings are never read.
        if (!hasDoNotStore(event))
            return Collections.emptyList();

        List<String> doNotStore = new ArrayList<>(DO_NOT_STORE);

        addDoNotStore(doNotStore, event.get("_control"));
        addDoNotStore(doNotStore, event.get("__control"));

        return doNotStore;
    }

    private static boolean hasDoNotStore(Event event) {
        for (String s : DO_NOT_STORE)
            if (event.containsKey(s))
                return true;
        return false;
    }

    private static void addDoNotStore(List<String> doNotStore, Object control) {
        if (!(control instanceof Map)) {
            return;
        }
        Object listOrString = ((Map<?, ?>) control).get("doNotStore");
        if (listOrString instanceof String) {
            doNotStore.add((String) listOrString);
        } else if (listOrString instanceof Iterable) {
            ((Iterable<?>) listOrString).forEach(e -> {
                if (e instanceof String) {
                    doNotStore.add((String) e);
                }
            });
        }
    }

    /**
     * Deletes the one row whose id is in the current row of resultSet, so the result set must
     * contain the id column and be positioned on a row; selectSql always appends id.
     */
    void deleteRow(Connection connection, String originalType, ResultSet resultSet) throws SQLException {
        String sql = "DELETE FROM "
                + qualifiedTableNameQueryingMappedTypesCache(connection, originalType)
                + " WHERE " + ID_COLUMN_NAME + " = ?";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

            long id = resultSet.getLong(ID_COLUMN_NAME);
            preparedStatement.setLong(1, id);

            LOGGER.trace(sql);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Creates the schema only when writable, then creates and loads the mapping table, then fills
     * cachedTypes from the tables that already exist.
     */
    @Override
    public void init(boolean readonly) throws SQLException {
        if (!readonly) {
            try (Connection connection = dataSource.getConnection()) {
                try (Statement statement = connection.createStatement()) {
                    String sql = "CREATE SCHEMA IF NOT EXISTS " + SCHEMA_NAME;
                    LOGGER.trace(sql);
                    statement.executeUpdate(sql);
                }
            }
        }

        try (Connection connection = dataSource.getConnection()) {
            createMappingTable(connection); // Here maybe we can check for readonly param. But what happen if the tables does not exists yet?
            cachedMappingTypes.putAll(loadMappingTable(connection));
        }

        // Both caches are only ever added to here, so calling init again keeps the entries from
        // earlier calls.
        cachedTypes.addAll(listTypes());
    }

    @VisibleForTesting
    Set<String> cachedTypes() {
        return Collections.unmodifiableSet(cachedTypes);
    }

    /**
     * Recovers type names from table names ending in _evt, so orders_evt gives orders. It then
     * adds the original names from the mapping table, because hashed tables carry no suffix.
     */
    private Set<String> listTypes() throws SQLException {
        try (Connection connection = dataSource.getConnection()) {
            try (ResultSet resultSet = connection.getMetaData().getTables(null, SCHEMA_NAME, null, new String[]{"TABLE"})) {
                final Set<String> listedTypes = new LinkedHashSet<>();
                while (resultSet.next()) {
                    final String tableName = resultSet.getString("TABLE_NAME");
                    if (tableName.endsWith(TABLE_NAME_SUFFIX)) {
                        final int suffixStartPosition = tableName.length() - TABLE_NAME_SUFFIX.length();
                        final String originalTypeName = tableName.substring(0, suffixStartPosition);
                        listedTypes.add(originalTypeName);
                    }
                }
                final Set<String> mappedTypes = getTypesFromMappingTable(connection);
                listedTypes.addAll(mappedTypes);
                return listedTypes;
            }
        }
    }

    private Set<String> getTypesFromMappingTable(Connection connection) throws SQLException {
        final String sql = "SELECT " + MAPPING_TYPE_ORIGINAL_COLUMN_NAME
                + " FROM "
                + qualifiedTableName(connection, BIG_NAME_TABLE_MAPPING);

        final Set<String> mappedTypes = new LinkedHashSet<>();
        try (Statement statement = connection.createStatement()) {
            LOGGER.trace(sql);
            ResultSet resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                mappedTypes.add(resultSet.getString(MAPPING_TYPE_ORIGINAL_COLUMN_NAME));
            }
        }
        return Collections.unmodifiableSet(mappedTypes);
    }

    /**
     * Reads the database on each call instead of cachedTypes, so tables created by other processes
     * are included.
     */
    @Override
    public Set<String> allTypes() {
        try {
            return listTypes();
        } catch (SQLException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Drops the type's table and, for an over-length type, its mapping row, both in one
     * transaction. The caches change only after the commit. Holding the cachedTypes monitor stops
     * this from interleaving with createTableIfNotExists.
     */
    @Override
    public void deleteAll(String type) {
        type = Event.normalize(type);

        synchronized (cachedTypes) {
            // An unknown type is a no-op and touches no database.
            if (!cachedTypes.contains(type))
                return;

            Connection connection = null;
            Statement statement = null;
            try {
                connection = dataSource.getConnection();
                statement = connection.createStatement();
                // Auto-commit is turned off so the drop and the mapping delete commit or roll back
                // together.
                connection.setAutoCommit(false);

                final String sql = "DROP TABLE IF EXISTS " + qualifiedTableNameQueryingMappedTypesCache(connection, type);
                LOGGER.trace(sql);
                statement.executeUpdate(sql);

                if (isGreaterThanPostgreSqlSupports(type)) {
                    final String deleteMappingQuery = "DELETE "
                            + "FROM " + qualifiedRelationName(connection, BIG_NAME_TABLE_MAPPING) + " "
                            + "WHERE " + MAPPING_TYPE_ORIGINAL_COLUMN_NAME + "= ?";

                    try (PreparedStatement preparedStatement = connection.prepareStatement(deleteMappingQuery)) {
                        LOGGER.trace(deleteMappingQuery);
                        preparedStatement.setString(1, type);
                        preparedStatement.executeUpdate();
                    }
                }

                // The caches are updated only after the commit, so a rollback leaves them matching
                // the database.
                connection.commit();

                cachedTypes.remove(type);
                if (isGreaterThanPostgreSqlSupports(type)) {
                    cachedMappingTypes.remove(type);
                }
            } catch (SQLException e) {
                try {
                    if (connection != null)
                        connection.rollback();
                } catch (SQLException ex) {
                    LOGGER.error("Error on rollback transaction", ex);
                }
                throw new PostgreSQLRuntimeException(e);
            } finally {
                try {
                    if (statement != null)
                        statement.close();
                } catch (SQLException e) {
                    LOGGER.error("Error on close statement", e);
                }
                try {
                    if (connection != null)
                        connection.close();
                } catch (SQLException e) {
                    LOGGER.error("Error on close connection", e);
                }
            }
        }
    }

    /**
     * Uses double-checked locking: the lock-free contains check lets the common case skip the
     * monitor, and the second check under the monitor stops two threads from both creating the
     * table. One transaction writes the mapping row for a long type, creates the table with a
     * bigserial id and a jsonb event column, and builds the default timestamp index.
     */
    private void createTableIfNotExists(String type) throws SQLException, PipeException {
        type = Event.normalize(type);

        if (cachedTypes.contains(type))
            return;

        synchronized (cachedTypes) {
            if (cachedTypes.contains(type))
                return;

            final String tableName;
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);

                if (isGreaterThanPostgreSqlSupports(type)) {
                    // For a type of 60 characters or more, the table name is the 32-character hash
                    // prefix with no suffix, and the mapping row is written in the same
                    // transaction.
                    tableName = getCompactHash(type);
                    insertIntoMappingTable(connection, type, tableName);
                } else {
                    tableName = type + TABLE_NAME_SUFFIX;
                }
                final String qualifiedTableName = qualifiedTableName(connection, tableName);

                try (Statement statement = connection.createStatement()) {
                    String sql = "CREATE TABLE IF NOT EXISTS " + qualifiedTableName + " ("
                            + ID_COLUMN_NAME + ' ' + ID_DATA_TYPE + " PRIMARY KEY, "
                            + COLUMN_NAME + ' ' + DATA_TYPE + " NOT NULL)";

                    LOGGER.trace(sql);
                    statement.executeUpdate(sql);
                }

                // Default index on timestamp
                createIndex(connection, qualifiedTableName, Collections.singletonList("timestamp"), false);

                // Reads the new index back through metadata. If indexField cannot parse its
                // expression, a warning is logged, and later ensureIndex and dropIndex calls for
                // this table fail their timestamp check.
                final Optional<String> indexName = getIndexName(connection, tableName, Collections.singletonList("timestamp"), false);
                if (!indexName.isPresent()) {
                    LOGGER.warn("Unable to verify index creation for {}, ensureIndex will not work.", type);
                }

                connection.commit();
            }
            // Added only after the commit, so a failed creation is tried again on the next call.
            cachedTypes.add(type);
            if (isGreaterThanPostgreSqlSupports(type)) {
                cachedMappingTypes.put(type, tableName);
            }
        }
    }

    /**
     * Compares the length in UTF-16 chars.
     */
    private boolean isGreaterThanPostgreSqlSupports(String type) {
        return type.length() > MAX_TYPE_LENGTH;
    }

    /**
     * Hex SHA-256 of the UTF-8 type, cut to the first 32 of its 64 characters. The same type
     * always gives the same name, which lets checkIndex compute it without the cache.
     */
    @NotNull
    @VisibleForTesting
    String getCompactHash(String type) {
        return Hashing.sha256().hashString(type, StandardCharsets.UTF_8).toString().substring(0, MAX_HASH_LENGTH);
    }

    /**
     * The mapping table is created with IF NOT EXISTS on every init, read-only ones included.
     */
    private void createMappingTable(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            final String qualifiedTableName = qualifiedTableName(connection, BIG_NAME_TABLE_MAPPING);

            String sql = "CREATE TABLE IF NOT EXISTS " + qualifiedTableName + " ("
                    + MAPPING_TYPE_ORIGINAL_COLUMN_NAME + ' ' + MAPPING_TYPE_DATA_TYPE + " PRIMARY KEY, "
                    + MAPPING_TYPE_HASHED_COLUMN_NAME + ' ' + MAPPING_TYPE_DATA_TYPE + " UNIQUE NOT NULL)";

            LOGGER.trace(sql);
            statement.executeUpdate(sql);
        }
    }

    /**
     * original is the primary key, so inserting the same long type twice fails.
     */
    private void insertIntoMappingTable(Connection connection, String originalName, String hashedName) throws SQLException {
        final String qualifiedTableName = qualifiedTableName(connection, BIG_NAME_TABLE_MAPPING);

        final String sql = "INSERT INTO " + qualifiedTableName + " "
                + "(" + MAPPING_TYPE_ORIGINAL_COLUMN_NAME + ", " + MAPPING_TYPE_HASHED_COLUMN_NAME + ") VALUES "
                + "(?, ?)";

        try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {
            preparedStatement.setString(1, originalName);
            preparedStatement.setString(2, hashedName);

            LOGGER.trace(sql);
            preparedStatement.executeUpdate();
        }
    }

    /**
     * Loads original-to-hashed pairs; init merges them into cachedMappingTypes.
     */
    private Map<String, String> loadMappingTable(Connection connection) throws SQLException {
        final String sql = "SELECT " + MAPPING_TYPE_ORIGINAL_COLUMN_NAME + ", " + MAPPING_TYPE_HASHED_COLUMN_NAME + " "
                + "FROM " + qualifiedTableName(connection, BIG_NAME_TABLE_MAPPING);

        final Map<String, String> mappedTypes = new HashMap<>();
        try (Statement statement = connection.createStatement()) {
            LOGGER.trace(sql);
            ResultSet resultSet = statement.executeQuery(sql);
            while (resultSet.next()) {
                mappedTypes.put(
                        resultSet.getString(MAPPING_TYPE_ORIGINAL_COLUMN_NAME),
                        resultSet.getString(MAPPING_TYPE_HASHED_COLUMN_NAME)
                );
            }
        }
        return mappedTypes;
    }

    /**
     * Ensures the table exists, then, in one transaction, deletes rows matching the overwrite
     * values and inserts the event. The delete runs before the insert, so the new row is never
     * among those removed. SQL and pipe failures are rethrown unchecked, and storeCount counts
     * only committed events.
     */
    @Override
    public void flow(Event event) {
        try {
            createTableIfNotExists(event.type());

            Map<String, Object> overwrite = overwrite(event);
            try (Connection connection = dataSource.getConnection()) {
                connection.setAutoCommit(false);

                if (asynchronousCommit)
                    setLocalAsynchronousCommit(connection);

                if (!overwrite.isEmpty())
                    overwriteEvent(connection, event, overwrite);

                insertEvent(connection, event);

                connection.commit();

                storeCount.getAndIncrement();
            }
        } catch (SQLException | PipeException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Builds the SQL with PreparedQuery, runs the count unless NOCOUNT is set, then opens the
     * select. It hands the result set, statement and connection handle to a
     * PostgreSQLEventIterator, which then closes them. Types missing from cachedTypes, and where
     * clauses that can match nothing, return an empty iterator without database access; the type
     * is not normalized here.
     */
    public EventIterator query(StorageQuery query, long startTime, long endTime, StorageQueryOptions options) throws Exception {
        if (OrFilter.isNone(query.where()) || !cachedTypes.contains(query.type())) {
            return new EmptyEventIterator();
        }

        ConnectionSharingDataSource.ConnectionHandle handle = dataSource.getQueryConnection(options.updatable());
        try {
            Connection connection = handle.connection();
            // With auto-commit off, the PostgreSQL driver honours the fetch size and streams rows
            // through a cursor instead of reading the whole result at once.
            connection.setAutoCommit(false);

            PreparedQuery prepared = new PreparedQuery(connection, query, startTime, endTime, this);
            String sql = prepared.selectSql();
            String countSql = prepared.countSql();
            List<Object> parameters = prepared.selectParameters();
            List<Object> countParameters = prepared.countParameters();

            long count = 0;
            // The count uses the same filters; with a positive or negative limit, it counts at
            // most the limited rows, as countSql shows.
            if (!query.hasFlag(StorageQuery.Flag.NOCOUNT)) {
                explainStatement(connection, countSql, countParameters, options.reduceBatchSize());

                try (PreparedStatement preparedStatement = connection.prepareStatement(countSql)) {

                    prepareStatement(preparedStatement, countParameters, options.reduceBatchSize());

                    LOGGER.trace(countSql);
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        // COUNT(*) always returns exactly one row.
                        resultSet.next();
                        count = resultSet.getLong(1);
                    }
                }
            }

            //Execute select query
            explainStatement(connection, sql, parameters, options.reduceBatchSize());

            PreparedStatement preparedStatement = connection.prepareStatement(sql);
            try {
                prepareStatement(preparedStatement, parameters, options.reduceBatchSize());
                LOGGER.trace(sql);
                ResultSet resultSet = preparedStatement.executeQuery();
                EventIterator iterator = new PostgreSQLEventIterator(resultSet, preparedStatement, handle, count, query.type(), fetchCount, this);

                // Setting the locals to null passes ownership to the iterator, so on success the
                // finally blocks below close nothing.
                preparedStatement = null;
                handle = null;
                return iterator;
            } finally {
                if (preparedStatement != null)
                    preparedStatement.close();
            }
        } catch (SQLException ex) {
            handle.unshare();
            throw ex;
        } finally {
            if (handle != null)
                handle.close();
        }
    }

    /**
     * Runs EXPLAIN with the same parameters and fetch size and logs the plan as one message: the
     * column label first, then one line per plan row. It is skipped unless explain is set and INFO
     * is enabled, so the extra round trip happens only when the plan will be shown.
     */
    private void explainStatement(Connection connection, String sql, List<Object> parameters, boolean reduceBatchSize) throws SQLException {
        if (!explain || !LOGGER.isInfoEnabled())
            return;

        sql = "EXPLAIN " + sql;

        PreparedStatement preparedStatement = connection.prepareStatement(sql);
        try {
            prepareStatement(preparedStatement, parameters, reduceBatchSize);

            LOGGER.trace(sql);
            ResultSet resultSet = preparedStatement.executeQuery();
            try {
                StringBuilder explain = new StringBuilder(resultSet.getMetaData().getColumnLabel(1));
                while (resultSet.next()) {
                    explain.append('\n').append(resultSet.getString(1));
                }
                LOGGER.info("{}: {}", sql, explain);
            } finally {
                resultSet.close();
            }
        } finally {
            preparedStatement.close();
        }
    }

    /**
     * Sets the fetch size and binds parameters in list order starting at index 1; the list order
     * must match the order of the ? markers PreparedQuery wrote.
     */
    private void prepareStatement(PreparedStatement preparedStatement, List<Object> parameters, boolean reduceBatchSize) throws SQLException {
        preparedStatement.setFetchSize(reduceBatchSize ? reducedFetchSize : defaultFetchSize);

        int p = 0;
        for (Object parameter : parameters) {
            preparedStatement.setObject(++p, parameter);
        }
    }

    /**
     * Returns the number of rows removed, or 0 for an unknown type or a where clause that matches
     * nothing. Auto-commit is left unchanged on this connection.
     */
    @Override
    public long delete(StorageQuery query, long startTime, long endTime) throws Exception {
        if (OrFilter.isNone(query.where()) || !cachedTypes.contains(query.type())) {
            return 0L;
        }

        try (Connection connection = dataSource.getConnection()) {
            PreparedQuery prepared = new PreparedQuery(connection, query, startTime, endTime, this);
            String sql = prepared.deleteSql();
            List<Object> parameters = prepared.deleteParameters();

            try (PreparedStatement preparedStatement = connection.prepareStatement(sql)) {

                int p = 0;
                for (Object parameter : parameters) {
                    preparedStatement.setObject(++p, parameter);
                }

                LOGGER.trace(sql);
                try {
                    // executeLargeUpdate returns a long count; a driver without it falls back to
                    // the int form.
                    return preparedStatement.executeLargeUpdate();
                } catch (UnsupportedOperationException | SQLFeatureNotSupportedException ex) {
                    // Driver without large update support
                    return preparedStatement.executeUpdate();
                }
            }
        }
    }

    /**
     * Lists tables in the events schema whose names end with _evt. reltuples is the planner's row
     * estimate, a float cast down to long, and pg_total_relation_size, which includes indexes and
     * TOAST, fills both size fields. Hashed tables have no suffix and are not listed, and the
     * global fields of StorageStatistics are null.
     */
    @SuppressWarnings("JDBCExecuteWithNonConstantString")
    public StorageStatistics statistics() {
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                String sql = "SELECT c.relname, c.reltuples, pg_catalog.pg_total_relation_size(c.oid)"
                        + " FROM pg_catalog.pg_class AS c"
                        + " JOIN pg_catalog.pg_namespace AS n ON c.relnamespace = n.oid"
                        + " WHERE n.nspname = '" + SCHEMA_NAME + "'"
                        + " AND c.relkind IN ('r', 'p')"
                        + " AND c.relname LIKE '%" + TABLE_NAME_SUFFIX + "'";
                LOGGER.trace(sql);
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    List<TypeStatistics> typeStatistics = new ArrayList<>();
                    while (resultSet.next()) {
                        String relname = resultSet.getString(1);
                        typeStatistics.add(new TypeStatistics(
                                relname.substring(0, relname.length() - TABLE_NAME_SUFFIX.length()),
                                (long) resultSet.getFloat(2),
                                resultSet.getLong(3),
                                resultSet.getLong(3)));
                    }
                    return new StorageStatistics(null, null, typeStatistics);
                }
            }
        } catch (SQLException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Runs the given SQL and returns each row as a map from column label to value, in column
     * order. SQL arrays are copied into Java arrays and freed, so no Array object outlives the
     * connection.
     */
    List<Map<String, Object>> statisticsQuery(String sql) {
        try (Connection connection = dataSource.getConnection()) {
            try (Statement statement = connection.createStatement()) {
                LOGGER.trace(sql);
                try (ResultSet resultSet = statement.executeQuery(sql)) {
                    ResultSetMetaData metaData = resultSet.getMetaData();

                    List<Map<String, Object>> result = new ArrayList<>();
                    while (resultSet.next()) {
                        Map<String, Object> row = new LinkedHashMap<>();
                        for (int i = 1; i <= metaData.getColumnCount(); ++i) {
                            Object obj = resultSet.getObject(i);
                            if (obj instanceof Array) {
                                Array array = (Array) obj;
                                obj = array.getArray();
                                array.free();
                            }
                            row.put(metaData.getColumnLabel(i), obj);
                        }
                        result.add(row);
                    }

                    return result;
                }
            }
        } catch (SQLException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Makes sure the type's table exists, then runs the lookup and the creation on indexExecutor
     * and waits, so the call returns only once the index exists or the work has failed. The
     * per-type lock makes two ensureIndex calls for one type run one after the other, so the
     * second sees the first's index and skips creation.
     */
    @Override
    public void ensureIndex(IndexDef index) {
        try {
            LOGGER.info("Ensuring index {} for collection {} ", index.properties(), index.type());

            createTableIfNotExists(index.type());
            indexSemaphore.acquire();
            try {
                Lock lock = locksByTable.getUnchecked(index.type());
                lock.lock();
                try {
                    // get() rethrows a task failure as ExecutionException, which is wrapped below
                    // like the other exceptions.
                    indexExecutor.submit(() -> {
                        String tableName = getSimpleTableNameFromTypesCache(index.type());
                        try (Connection connection = dataSource.getConnection()) {

                            // The timestamp index made at table creation must be readable through
                            // indexField; otherwise the task fails before creating anything.
                            final Optional<String> timestampIndex = getIndexName(connection, tableName, Collections.singletonList("timestamp"), false);
                            if (!timestampIndex.isPresent()) {
                                LOGGER.error("Default timestamp index not found for table {}", index.type());
                                //TODO check if we create the timestamp index here if it is necessary
                                throw new SQLException("Default index not found");
                            }

                            // An existing index counts only if it has exactly the same ordered
                            // properties; whether partial indexes count depends on
                            // acceptPartialIndexesOnCheck.
                            final Optional<String> indexName = getIndexName(connection, tableName, index.properties(), acceptPartialIndexesOnCheck);
                            if (!indexName.isPresent()) {
                                // Built CONCURRENTLY so that writes to the table can continue
                                // meanwhile. PostgreSQL rejects this form inside a transaction
                                // block, and this connection's commit mode is left unchanged.
                                createIndex(connection, tableName, index, true);
                            }
                        }
                        return null;
                    }).get();
                } finally {
                    lock.unlock();
                }
            } finally {
                indexSemaphore.release();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag, set when acquire or get was interrupted, before
            // rethrowing.
            Thread.currentThread().interrupt();
            throw new PostgreSQLRuntimeException(e);
        } catch (SQLException | ExecutionException | PipeException | RuntimeException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Reports, for each distinct property in order, whether some existing index covers it within a
     * leading prefix. For properties [a, b, c] and indexes (a, b, x) and (b), the longest matching
     * prefix is 2, so a and b are true and c is false. The table name comes from the hash rather
     * than the cache, so uncached types work too.
     */
    @Override
    public IndexInfo checkIndex(IndexDef index) {
        try (ConnectionSharingDataSource.ConnectionHandle handle = dataSource.getQueryConnection(false)) {
            try {
                Connection connection = handle.connection();
                connection.setAutoCommit(false);

                String tableName = getSimpleTableName(index.type());
                Map<String, List<String>> indexes = getIndexesFromTable(connection, tableName, acceptPartialIndexesOnCheck);

                List<String> properties = uniqueProperties(index);
                int best = 0;
                for (Map.Entry<String, List<String>> candidate : indexes.entrySet()) {
                    // k counts how many leading columns of this candidate equal the leading
                    // properties; the first mismatch stops the count.
                    int k = 0;
                    for (String property : candidate.getValue()) {
                        if (k < properties.size() && property.equals(properties.get(k)))
                            ++k;
                        else
                            break;
                    }
                    best = Math.max(best, k);
                }

                List<IndexInfo.Property> result = new ArrayList<>();
                for (int i = 0; i < properties.size(); ++i) {
                    result.add(new IndexInfo.Property(properties.get(i), i < best));
                }
                return new IndexInfo(result);
            } catch (SQLException ex) {
                handle.unshare();
                throw ex;
            }
        } catch (SQLException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * Drops repeated properties while keeping first-occurrence order, so [a, b, a] becomes [a, b].
     */
    @NotNull
    private static ArrayList<String> uniqueProperties(IndexDef index) {
        return new ArrayList<>(new LinkedHashSet<>(index.properties()));
    }

    /**
     * Validates the arguments, then on indexExecutor finds the index whose ordered properties
     * equal the given list and drops it CONCURRENTLY, waiting for the result. A request naming
     * only timestamp is ignored, and no match drops nothing. The table is created first if needed,
     * so an unknown type ends up with an empty table.
     */
    @Override
    public void dropIndex(String type, List<String> properties) {
        LOGGER.info("Dropping index {} for collection {} ", properties, type);
        Preconditions.checkArgument(!Strings.isNullOrEmpty(type), "type must not be empty");
        Preconditions.checkArgument(properties.stream().noneMatch(Strings::isNullOrEmpty), "field name must not be empty");
        try {
            createTableIfNotExists(type);
            indexSemaphore.acquire();
            try {
                indexExecutor.submit(() -> {
                    String tableName = getSimpleTableNameFromTypesCache(type);
                    try (Connection connection = dataSource.getConnection()) {

                        final Optional<String> timestampIndex = getIndexName(connection, tableName, Collections.singletonList("timestamp"), false);
                        if (!timestampIndex.isPresent()) {
                            LOGGER.error("Default timestamp index not found for table {}", type);
                            //TODO check if we create the timestamp index here if it is necessary
                            throw new SQLException("Default index not found");
                        }

                        if (properties.size() == 1 && properties.contains("timestamp")) { // timestamp index cannot be dropped
                            return null;
                        }

                        Optional<String> indexName = getIndexName(connection, tableName, properties, acceptPartialIndexesOnCheck);
                        if (!indexName.isPresent())
                            return null;

                        try (Statement statement = connection.createStatement()) {
                            // indexName comes unquoted from metadata and is quoted here; IF EXISTS
                            // tolerates the index disappearing between lookup and drop.
                            String sql = "DROP INDEX CONCURRENTLY IF EXISTS " + qualifiedRelationName(connection, indexName.get());
                            LOGGER.trace(sql);
                            statement.executeUpdate(sql);
                        }
                    }
                    return null;
                }).get();
            } finally {
                indexSemaphore.release();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new PostgreSQLRuntimeException(e);
        } catch (SQLException | ExecutionException | PipeException e) {
            throw new PostgreSQLRuntimeException(e);
        }
    }

    /**
     * An over-length type resolves through cachedMappingTypes and gives null when it is not
     * cached; any other type just gets the suffix.
     */
    private String getSimpleTableNameFromTypesCache(String type) {
        return isGreaterThanPostgreSqlSupports(type) ? cachedMappingTypes.get(type) : type + TABLE_NAME_SUFFIX;
    }

    /**
     * Produces the same names as the cache-based version, but computes the hash instead of looking
     * it up.
     */
    private String getSimpleTableName(String type) {
        return isGreaterThanPostgreSqlSupports(type) ? getCompactHash(type) : type + TABLE_NAME_SUFFIX;
    }

    /**
     * Reverse lookup from hashed table name to original type by scanning the cache; the result is
     * empty when the table is not a mapped one.
     */
    public Optional<String> queryMappingType(String table) {
        return cachedMappingTypes.entrySet().stream()
                .filter(entry -> entry.getValue().equals(table))
                .map(Map.Entry::getKey)
                .findAny();
    }

    /**
     * Builds one parameterized SQL body that select, count and delete all share. Parameters are
     * collected in the order their ? markers are appended: select-list parameters first, then
     * those of the body. orderByAscLength and orderByAscSize describe a trailing ORDER BY, which
     * count and delete strip off together with its parameters, one per timestamp path part.
     */
    @VisibleForTesting
    static class PreparedQuery {
        private final String qualifiedTableName;
        private final String select;
        private final String sql;
        private final List<Object> parameters = new ArrayList<>();
        private final int selectSize;
        private final int orderByAscLength;
        private final int orderByAscSize;

        PreparedQuery(Connection connection, StorageQuery query, long startTime, long endTime, PostgreSQLStorageProvider provider) throws SQLException, PipeException {
            qualifiedTableName = provider.qualifiedTableNameQueryingMappedTypesCache(connection, query.type());
            // A positive limit takes the first rows in order; a negative one takes |limit| rows
            // from the other end of the order and re-sorts them; zero means no limit.
            int limit = query.limit();
            List<String> fields = NESTED_FIELD_SPLITTER.splitToList(query.timestamp());
            // A null select yields the whole event column; id is always appended, and deleteRow
            // reads it.
            select = "SELECT " + buildSelect(parameters, query.select()) + ", " + ID_COLUMN_NAME;
            // Marks where the select-list parameters end, so count and delete can leave them out.
            selectSize = parameters.size();
            StringBuilder sql = new StringBuilder();
            // For a negative limit, the body becomes a subquery; deleteSql detects this by the
            // leading " FROM (".
            if (limit < 0)
                sql.append(" FROM (SELECT ").append(COLUMN_NAME).append(", ").append(ID_COLUMN_NAME);
            sql.append(" FROM ").append(qualifiedTableName).append(" WHERE ");
            // The time bounds are half-open and compare jsonb numbers; for timestamp they add
            // event->? >= ? AND event->? < ?, with parameters timestamp, start, timestamp, end.
            op(nestedField(sql, parameters, fields), parameters, ">=", jsonObject(startTime)).append(" AND ");
            op(nestedField(sql, parameters, fields), parameters, "<", jsonObject(endTime));
            if (!AndFilter.isAll(query.where()))
                new WhereVisitor(sql.append(" AND "), parameters).visit(query.where());
            boolean reversed = query.hasFlag(StorageQuery.Flag.REVERSED);
            // We treat zero as positive
            order(sql, parameters, fields, limit, reversed);
            if (limit != 0)
                sql.append(" LIMIT ").append(Math.abs(limit));
            // The outer sort, called with limit 0, puts the rows picked by the inner, opposite
            // sort back into the requested direction.
            if (limit < 0)
                order(sql.append(") AS t"), parameters, fields, 0, reversed);
            this.sql = sql.toString();
            // For limit 10 there is no trailing sort to strip, so the length is 0. For limit 0 or
            // -10, it is the length of the final " ORDER BY event->? ASC", or DESC when reversed,
            // recomputed on a scratch builder with the same arguments so the two lengths agree.
            this.orderByAscLength = (limit > 0 ? 0 :
                    order(new StringBuilder(), new ArrayList<>(), fields, 0, reversed).toString().length());
            this.orderByAscSize = (limit > 0 ? 0 : fields.size());
        }

        /**
         * For properties {a, b.c}, gives pg_catalog.jsonb_build_object(?, event->?, ?, event->?)
         * with parameters a, a, b.c, b.c. Each property serves as the output key and as one
         * literal top-level key, so b.c is not split into a path.
         */
        private static String buildSelect(List<Object> parameters, Set<String> properties) {
            if (properties == null)
                return COLUMN_NAME;
            StringBuilder sql = new StringBuilder("pg_catalog.jsonb_build_object(");
            int i = 0;
            for (String property : properties) {
                buildSelect((i++ > 0) ? sql.append(", ") : sql, parameters, property);
            }
            return sql.append(')').toString();
        }

        private static StringBuilder buildSelect(StringBuilder sql, List<Object> parameters, String property) {
            parameters.add(property);
            return arrow(sql.append("?, ").append(COLUMN_NAME), parameters, property);
        }

        /**
         * The direction is ASC when exactly one of "limit >= 0" and "reversed" holds: limit 0 or
         * 10 unreversed gives ASC, limit -10 unreversed gives DESC, and reversing flips each.
         */
        private static StringBuilder order(StringBuilder sql, List<Object> parameters, List<String> fields, int limit, boolean reversed) {
            return nestedField(sql.append(" ORDER BY "), parameters, fields).append((limit >= 0) ^ reversed ? " ASC" : " DESC");
        }

        /**
         * Ends with ->> so the last step yields text, as LIKE needs; for [a, b] it writes
         * event->?->>? with parameters a, b.
         */
        private static StringBuilder nestedFieldText(StringBuilder sql, List<Object> parameters, List<String> fields) {
            return arrowText(nestedField(sql, parameters, fields.subList(0, fields.size() - 1)), parameters, fields.get(fields.size() - 1));
        }

        private static StringBuilder nestedField(StringBuilder sql, List<Object> parameters, List<String> fields) {
            sql.append(COLUMN_NAME);
            for (String name : fields) {
                arrow(sql, parameters, name);
            }
            return sql;
        }

        private static StringBuilder arrowText(StringBuilder sql, List<Object> parameters, String field) {
            parameters.add(field);
            return sql.append("->>?");
        }

        @SuppressWarnings("SameParameterValue")
        private static StringBuilder arrow(StringBuilder sql, List<Object> parameters, String field) {
            parameters.add(field);
            return sql.append("->?");
        }

        @SuppressWarnings("SameParameterValue")
        private static StringBuilder op(StringBuilder sql, List<Object> parameters, String op, Object value) {
            parameters.add(value);
            return sql.append(' ').append(op).append(" ?");
        }

        /**
         * Flattens the filter's property names and splits each on dots, so a.b becomes [a, b].
         */
        private static List<String> propertyNames(TermFilter filter) {
            return filter.property().propertyNames().stream()
                    .flatMap(s -> StreamSupport.stream(NESTED_FIELD_SPLITTER.split(s).spliterator(), false))
                    .collect(Collectors.toList());
        }

        /**
         * The select list followed by the body; selectParameters is the full list, whose order
         * matches these markers.
         */
        String selectSql() {
            return select + sql;
        }

        List<Object> selectParameters() {
            return parameters;
        }

        /**
         * Valid only when the body ends with the trailing sort that orderByAscLength measured.
         */
        private String unorderedSql() {
            return sql.substring(0, sql.length() - orderByAscLength);
        }

        /**
         * Drops the select-list parameters at the front and the trailing sort's parameters at the
         * end, matching unorderedSql.
         */
        private List<Object> unorderedParameters() {
            return parameters.subList(selectSize, parameters.size() - orderByAscSize);
        }

        /**
         * With a trailing sort, counts the body without it; for limit -10 that gives SELECT
         * COUNT(*) FROM (SELECT event, id ... LIMIT 10) AS t. For a positive limit, the whole
         * ordered and limited body is wrapped, so the count never exceeds the limit and all body
         * parameters are kept.
         */
        String countSql() {
            if (orderByAscLength > 0) {
                return "SELECT COUNT(*)" + unorderedSql();
            }
            return "SELECT COUNT(*) FROM (SELECT " + COLUMN_NAME + ", " + ID_COLUMN_NAME + sql + ") AS t";
        }

        List<Object> countParameters() {
            return unorderedParameters();
        }

        /**
         * Only limit 0 deletes directly with the body's WHERE. With a limit, rows are picked by
         * id: for 10, the ordered and limited body is kept whole inside IN (SELECT id ...); for
         * -10, the subquery body is kept without its outer sort.
         */
        String deleteSql() {
            if (orderByAscLength > 0 && !sql.startsWith(" FROM (")) {
                return "DELETE" + unorderedSql();
            }
            return "DELETE FROM " + qualifiedTableName + " WHERE " + ID_COLUMN_NAME + " IN (" +
                    "SELECT " + ID_COLUMN_NAME + unorderedSql() + ")";
        }

        List<Object> deleteParameters() {
            return unorderedParameters();
        }

        /**
         * Appends SQL for a filter tree to the shared builder and adds each value to the shared
         * parameter list at the moment its ? is written, which keeps the two aligned.
         */
        private static class WhereVisitor extends FilterVisitor<Void> {
            private final StringBuilder sb;
            private final List<Object> parameters;

            private WhereVisitor(StringBuilder sb, List<Object> parameters) {
                this.sb = sb;
                this.parameters = parameters;
            }

            @Override
            public Void visitNot(NotFilter filter) throws PipeException {
                sb.append("NOT (");
                visit(filter.filter());
                sb.append(')');
                return null;
            }

            /**
             * When every branch is a term made only of literal segments on one property path,
             * writes a single IN list: a=1 OR a=2 becomes event->? IN (?, ?), with parameters a,
             * 1, 2, the values as jsonb. Differing paths or other terms fall back to an OR list.
             */
            @Override
            public Void visitOr(OrFilter filter) throws PipeException {
                if (filter.filters().stream().allMatch(f -> f instanceof TermFilter && ((TermFilter) f).segments().stream().allMatch(s -> s instanceof Segment.Literal))) {
                    Set<List<String>> namesSet = filter.filters().stream().map(f -> propertyNames((TermFilter) f))
                            .collect(Collectors.toSet());
                    if (namesSet.size() == 1) {
                        return visitIn(namesSet.iterator().next(), filter.filters());
                    }
                }
                return visitList("FALSE", " OR ", filter.filters());
            }

            @Override
            public Void visitAnd(AndFilter filter) throws PipeException {
                return visitList("TRUE", " AND ", filter.filters());
            }

            /**
             * Starts with the neutral value so an empty list is still valid SQL: no OR branches
             * give (FALSE), no AND branches give (TRUE), and [x, y] under OR gives (FALSE OR x OR
             * y).
             */
            private Void visitList(String empty, String op, List<Filter> filters) throws PipeException {
                sb.append('(').append(empty);
                for (Filter filter : filters) {
                    sb.append(op);
                    visit(filter);
                }
                sb.append(')');
                return null;
            }

            /**
             * A term of several literal segments is joined as strings first, with nulls as empty,
             * then cast to the property type; a single literal is cast directly.
             */
            private Void visitIn(List<String> names, List<Filter> filters) throws PipeException {
                nestedField(sb, parameters, names)
                        .append(" IN (")
                        .append(Joiner.on(", ").join(Collections.nCopies(filters.size(), '?')))
                        .append(')');
                for (Filter f : filters) {
                    TermFilter filter = (TermFilter) f;
                    Type<?> type = filter.property().type();
                    List<Segment> segments = filter.segments();
                    if (segments.size() == 1) {
                        Segment segment = segments.get(0);
                        parameters.add(jsonObject(type.cast(((Segment.Literal) segment).value())));
                    } else {
                        StringBuilder literal = new StringBuilder();
                        for (Segment segment : segments) {
                            literal.append(Strings.nullToEmpty(Type.STRING.cast(((Segment.Literal) segment).value())));
                        }
                        parameters.add(jsonObject(type.cast(literal.toString())));
                    }
                }
                return null;
            }

            /**
             * Maps one term by its segments: a single literal to jsonb equality, a single star to
             * IS NOT NULL, a single range to bounded comparisons, and anything else to
             * visitLikeAutomaton. An empty first property name matches every row.
             */
            @Override
            public Void visitAutomaton(TermFilter filter) throws PipeException {
                List<String> names = propertyNames(filter);
                if (names.get(0).isEmpty()) {
                    sb.append("TRUE");
                    return null;
                }

                Type<?> type = filter.property().type();
                List<Segment> segments = filter.segments();
                if (segments.size() == 1) {
                    Segment segment = segments.get(0);
                    if (segment instanceof Segment.Literal) {
                        op(nestedField(sb, parameters, names), parameters, "=", jsonObject(type
                                .cast(((Segment.Literal) segment).value())));
                    } else if (segment instanceof Segment.Star) {
                        nestedField(sb, parameters, names)
                                .append(" IS NOT NULL");
                    } else if (segment instanceof Segment.Range) {
                        Segment.Range range = (Segment.Range) segment;
                        // The null check keeps rows that lack the property out of the result even
                        // when both bounds are absent. For lower 1 included and upper 5 excluded,
                        // this gives (f IS NOT NULL AND f >= ? AND f < ?).
                        sb.append('(');
                        nestedField(sb, parameters, names)
                                .append(" IS NOT NULL");
                        if (range.lower() != null) {
                            op(nestedField(sb.append(" AND "), parameters, names),
                                    parameters, range.includesLower() ? ">=" : ">",
                                    jsonObject(type.cast(range.lower())));
                        }
                        if (range.upper() != null) {
                            op(nestedField(sb.append(" AND "), parameters, names),
                                    parameters, range.includesUpper() ? "<=" : "<",
                                    jsonObject(type.cast(range.upper())));
                        }
                        sb.append(')');
                    } else {
                        visitLikeAutomaton(names, type, segments);
                    }
                } else {
                    visitLikeAutomaton(names, type, segments);
                }

                return null;
            }

            /**
             * Keeps two renderings: literal, the plain concatenation, dropped at the first
             * wildcard; and like, the LIKE pattern with _, % and backslash escaped. The segments
             * a_b then a star give a\_b%. With no wildcard, the term uses jsonb equality after a
             * cast to the property type. Any other segment kind raises a PipeException.
             */
            private void visitLikeAutomaton(List<String> names, Type<?> type, List<Segment> segments) throws PipeException {
                StringBuilder literal = new StringBuilder();
                StringBuilder like = new StringBuilder();
                for (Segment segment : segments) {
                    if (segment instanceof Segment.Literal) {
                        String s = Strings.nullToEmpty(Type.STRING.cast(((Segment.Literal) segment).value()));
                        if (literal != null)
                            literal.append(s);
                        for (int i = 0; i < s.length(); ++i) {
                            char c = s.charAt(i);
                            if (c == '_' || c == '%' || c == '\\')
                                like.append('\\');
                            like.append(c);
                        }
                    } else if (segment instanceof Segment.Star) {
                        literal = null;
                        like.append('%');
                    } else if (segment instanceof Segment.Question) {
                        literal = null;
                        like.append('_');
                    } else {
                        throw new PipeException("Term '%s' cannot be used as hint of %s", Joiner.on("+").join(segments), type);
                    }
                }

                if (literal != null) {
                    op(nestedField(sb, parameters, names), parameters, "=", jsonObject(type.cast(literal.toString())));
                } else {
                    // LIKE compares text, so the path ends in ->> and the pattern is bound as a
                    // plain string rather than jsonb.
                    op(nestedFieldText(sb, parameters, names), parameters, "LIKE", like.toString());
                }
            }
        }
    }
}
