/*
 * Serves admin REST endpoints for one PostgreSQL storage: dropping a type's data, storage and
 * database statistics, a table and index listing, and creating or dropping indexes. Write
 * operations go to the storage provider, and drop also invalidates the main storage cache for that
 * type. The read endpoints run catalog queries through statisticsQuery and return the reshaped
 * rows as maps. The no-argument constructor leaves both providers null.
 */
package net.elsaza.live.plugins.postgresql;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.Consumes;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;

import net.elsaza.live.IndexDef;
import net.elsaza.live.MainStorageProvider;
import net.elsaza.live.NeedsAuthority;
import net.elsaza.live.StorageStatistics;
import net.elsaza.live.UseProxy;

@UseProxy
@Path("/")
@Consumes("application/json")
@Produces("application/json")
public class PostgreSQLResource {
    private final PostgreSQLStorageProvider storageProvider;
    private final MainStorageProvider mainStorageProvider;

    public PostgreSQLResource() {
        this(null, null);
    }

    public PostgreSQLResource(PostgreSQLStorageProvider storageProvider, MainStorageProvider mainStorageProvider) {
        this.storageProvider = storageProvider;
        this.mainStorageProvider = mainStorageProvider;
    }

    @POST
    @Path("/drop/{type}")
    @NeedsAuthority("ADMIN")
    public void drop(@PathParam("type") String type) {
        storageProvider.deleteAll(type);
        // Data is deleted first, then cached entries for the type in main storage are discarded.
        mainStorageProvider.invalidateCacheFor(type);
    }

    @GET
    @Path("/stats")
    @NeedsAuthority({"ADMIN", "VIEW_ADMIN_AREA"})
    public StorageStatistics statistics() {
        return storageProvider.statistics();
    }

    @GET
    @Path("/database")
    @NeedsAuthority({"ADMIN", "VIEW_ADMIN_AREA"})
    public Map<String, Object> database() {
        // The query yields exactly one row, which get(0) returns as a map of column name to value.
        return storageProvider.statisticsQuery("SELECT pg_catalog.current_database(), "
                + "pg_catalog.pg_database_size(pg_catalog.current_database()) AS database_size, "
                + "pg_catalog.current_setting('lc_collate') AS lc_collate, "
                + "pg_catalog.current_setting('lc_ctype') AS lc_ctype, "
                + "pg_catalog.current_setting('max_identifier_length') AS max_identifier_length, "
                + "pg_catalog.current_setting('server_encoding') AS server_encoding, "
                + "pg_catalog.current_setting('server_version') AS server_version").get(0);
    }

    @GET
    @Path("/tables")
    @NeedsAuthority({"ADMIN", "VIEW_ADMIN_AREA"})
    public List<Map<String, Object>> tables(@QueryParam("hideTrivial") @DefaultValue("false") boolean hideTrivial,
                                            @QueryParam("filter") String filter) {
        // One row per table, partitioned table or index in the events schema, skipping names
        // matched by the big_name_mapping pattern. Each row carries sizes, toast sizes, index
        // flags, the full index definition, per-column definitions in indexdefs and the summed
        // average column width from pg_stats. Index rows carry indrelid, the oid of their table.
        var relations = storageProvider.statisticsQuery("SELECT rel.oid AS reloid, rel.relkind, rel.relname, "
                + "spc.spcname, rel.reltuples, "
                + "pg_catalog.pg_table_size(rel.oid) AS table_size, "
                + "pg_catalog.pg_indexes_size(rel.oid) AS indexes_size, "
                + "toast.reltuples AS toast_reltuples, "
                + "pg_catalog.pg_table_size(toast.oid) AS toast_table_size, "
                + "pg_catalog.pg_indexes_size(toast.oid) AS toast_indexes_size, "
                + "ind.indrelid, ind.indisunique, ind.indisprimary, ind.indisexclusion, "
                + "ind.indimmediate, ind.indisclustered, ind.indisvalid, "
                + "pg_catalog.pg_get_indexdef(ind.indexrelid) AS indexdef, "
                + "ARRAY(SELECT pg_catalog.pg_get_indexdef(ind.indexrelid, s.n, false) "
                + "FROM pg_catalog.generate_series(1, ind.indnatts) AS s(n)) AS indexdefs, "
                + "stats.avg_width "
                + "FROM pg_catalog.pg_class AS rel "
                + "JOIN pg_catalog.pg_namespace AS nsp ON rel.relnamespace = nsp.oid "
                + "LEFT JOIN pg_catalog.pg_tablespace AS spc ON rel.reltablespace = spc.oid "
                + "LEFT JOIN pg_catalog.pg_class AS toast ON rel.reltoastrelid = toast.oid "
                + "LEFT JOIN pg_catalog.pg_index AS ind ON ind.indexrelid = rel.oid "
                + "LEFT JOIN (SELECT schemaname, tablename, SUM(avg_width) AS avg_width "
                + "FROM pg_catalog.pg_stats GROUP BY schemaname, tablename) AS stats "
                + "ON stats.schemaname = nsp.nspname AND stats.tablename = rel.relname "
                + "WHERE nsp.nspname = 'events' AND rel.relkind IN ('r', 'p', 'i') "
                + "AND rel.relname NOT LIKE 'big_name_mapping%' "
                + "ORDER BY rel.relname");

        // For non-index rows indnatts is null, so the generated series is empty and indexdefs is
        // dropped. For several columns, each definition indexField recognises is kept, so columns
        // mapping to a and b give field "a,b". A single column sets field only when recognised.
        relations.forEach(r -> {
            String[] indexdefs = (String[]) r.get("indexdefs");
            if (indexdefs.length == 0) {
                r.remove("indexdefs");
            } else if (indexdefs.length > 1) {
                var fields = new ArrayList<String>();
                for (var indexdef : indexdefs) {
                    var field = PostgreSQLStorageProvider.indexField(indexdef);
                    if (field != null)
                        fields.add(field);
                }
                if (fields.size() > 0) r.put("field", Joiner.on(",").join(fields));
            } else {
                var field = PostgreSQLStorageProvider.indexField(indexdefs[0]);
                if (field != null)
                    r.put("field", field);
            }
        });

        // Index rows are grouped by indrelid so each table can look up its indexes by its own
        // reloid.
        var indexes = relations.stream()
                .filter(r -> "i".equals(r.get("relkind")))
                .collect(Collectors.<Map<String, Object>, Object>groupingBy(i -> i.get("indrelid")));

        var tables = relations.stream().filter(r -> "r".equals(r.get("relkind")) || "p".equals(r.get("relkind")))
                .collect(Collectors.toList());
        tables.forEach(t -> {
            // tables without plain indexes have no group
            List<Map<String, Object>> idx = indexes.getOrDefault(t.get("reloid"), Collections.emptyList());
            // withTimestamp is true when any index has the single field "timestamp", and
            // withCustom when any index is neither that nor primary; hideTrivial keeps only the
            // custom ones in the output.
            t.put("withTimestamp", idx.stream().anyMatch(PostgreSQLResource::isTimestamp));
            t.put("withCustom", idx.stream().anyMatch(PostgreSQLResource::isCustom));
            t.put("indexes", hideTrivial ? idx.stream().filter(PostgreSQLResource::isCustom).collect(Collectors.toList()) : idx);

            String relname = (String) t.get("relname");
            // A relation named orders_evt yields type "orders"; other names go through
            // queryMappingType and fall back to "unknown".
            if (relname.endsWith("_evt")) {
                t.put("type", relname.substring(0, relname.length() - "_evt".length()));
            } else {
                t.put("type", storageProvider.queryMappingType(relname).orElse("unknown"));
            }
        });

        // The filter is matched case-insensitively: withoutTimestamp keeps tables lacking a
        // timestamp index, withCustom keeps tables with a custom index, and null or any other
        // value keeps all tables.
        if ("withoutTimestamp".equalsIgnoreCase(filter)) {
            tables = tables.stream().filter(t -> !Boolean.TRUE.equals(t.get("withTimestamp")))
                    .collect(Collectors.toList());
        } else if ("withCustom".equalsIgnoreCase(filter)) {
            tables = tables.stream().filter(t -> Boolean.TRUE.equals(t.get("withCustom")))
                    .collect(Collectors.toList());
        }

        // The helper flags are only needed for filtering and are removed before the tables are
        // returned.
        tables.forEach(t -> {
            t.remove("withTimestamp");
            t.remove("withCustom");
        });

        return tables;
    }

    /**
     * Matches only when the whole derived field equals "timestamp", so a combined index such as
     * "timestamp,a" counts as custom.
     */
    private static boolean isTimestamp(Map<String, Object> index) {
        return "timestamp".equals(index.get("field"));
    }

    private static boolean isPrimary(Map<String, Object> index) {
        return Boolean.TRUE.equals(index.get("indisprimary"));
    }

    private static boolean isCustom(Map<String, Object> index) {
        return !isTimestamp(index) && !isPrimary(index);
    }

    @POST
    @Path("/indexes")
    @NeedsAuthority("ADMIN")
    public void createIndex(Index index) {
        // Creation wraps type and fields in an IndexDef, while dropIndex passes them to the
        // provider separately.
        storageProvider.ensureIndex(new IndexDef(index.type, index.fields));
    }

    @POST
    @Path("/indexes/drop")
    @NeedsAuthority("ADMIN")
    public void dropIndex(Index index) {
        storageProvider.dropIndex(index.type, index.fields);
    }

    /**
     * Request body for both index endpoints, with public fields and a no-argument constructor for
     * JSON binding.
     */
    public static class Index {
        public String type;
        public List<String> fields;

        public Index() {
        }

        public Index(String type, List<String> fields) {
            this.type = type;
            this.fields = fields;
        }
    }
}
