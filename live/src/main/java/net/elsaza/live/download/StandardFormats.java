/*
 * Maps each download format name to a compiler that reads its parameters and returns a factory,
 * which builds the download from a list of queries. CSV, JSON and EXCEL produce the actual file
 * output. GZIP, ZIP, TIMEOUT and NAMED wrap an inner format that was compiled from the same
 * parameters. Parameters are taken out with remove, and missing ones fall back to the defaults
 * shown in each usage string.
 */
package net.elsaza.live.download;

import com.google.common.base.Strings;

import java.nio.charset.Charset;
import java.time.ZoneId;
import java.util.Collections;
import java.util.stream.Collectors;

import net.elsaza.live.DownloadCompiler;
import net.elsaza.live.QueryDownload;
import net.elsaza.pipes.types.Type;

public enum StandardFormats implements DownloadCompiler {
    CSV("csv(charset=UTF-8)(sep=,)(tz=)", params -> {
        // Charset.forName throws on an unknown or illegal name, so a bad charset fails while
        // compiling, not when the download runs.
        Charset charset = Charset.forName(params.remove("charset", Type.STRING, "UTF-8"));
        String separator = params.remove("sep", Type.STRING, ",");
        String zoneName = params.remove("tz", Type.STRING, null);
        // An absent or empty tz falls back to the JVM default zone. ZoneId.of throws on an invalid
        // id.
        ZoneId zone = !Strings.isNullOrEmpty(zoneName) ? ZoneId.of(zoneName) : ZoneId.systemDefault();
        // Only the first character of sep is used, so "sep=;;" gives ';'. The charAt call runs
        // inside the factory, so an empty sep throws only when a download is created.
        return queries -> new FileDownload(new CsvFileFormat(charset, separator.charAt(0), zone), queries);
    }),
    JSON("json(charset=UTF-8)(!control)", params -> {
        Charset charset = Charset.forName(params.remove("charset", Type.STRING, "UTF-8"));
        Boolean control = params.remove("control", Type.BOOLEAN, false);
        return queries -> new FileDownload(new JsonFileFormat(charset, control), queries);
    }),
    EXCEL("excel(tz=)(!single)", params -> {
        String zoneName = params.remove("tz", Type.STRING, null);
        ZoneId zone = !Strings.isNullOrEmpty(zoneName) ? ZoneId.of(zoneName) : ZoneId.systemDefault();
        Boolean single = params.remove("single", Type.BOOLEAN, false);
        // Boolean.TRUE.equals treats a null result as false.
        return queries -> new ExcelDownload(zone, Boolean.TRUE.equals(single), queries);
    }),
    GZIP("<format>.gzip", params -> {
        // The inner format is compiled once, and its factory is reused on every create call.
        DownloadCompiler.Compiled inner = params.removeInner();
        return queries -> new GZipDownload(inner.create(queries));
    }),
    ZIP("<format>.zip(!single)", params -> {
        DownloadCompiler.Compiled inner = params.removeInner();
        Boolean single = params.remove("single", Type.BOOLEAN, false);
        // With single, all queries go into one inner download and the archive holds one entry.
        // Otherwise each query gets its own inner download, so three queries give three entries.
        return queries -> new ZipDownload(single ?
                Collections.singletonList(inner.create(queries)) :
                queries.stream().map(query -> inner.create(Collections.singletonList(query))).collect(Collectors.toList()));
    }),
    TIMEOUT("<format>.timeout(-1)", params -> {
        DownloadCompiler.Compiled inner = params.removeInner();
        // The value is truncated to a long, so 2.9 becomes 2. The default of -1 means no limit of
        // its own, since TimeoutDownload.minTimeout treats negatives as unset.
        Double value = params.removeNext(Type.NUMBER, -1.0);
        return queries -> new TimeoutDownload(value.longValue(), inner.create(queries));
    }),
    NAMED("<format>.named()", params -> {
        DownloadCompiler.Compiled inner = params.removeInner();
        // The name is the next positional argument, or empty when it is omitted.
        String value = params.removeNext(Type.STRING, "");
        return queries -> new QueryDownload.NamedDownload(value, inner.create(queries));
    }),
    ;

    private final String usage;
    private final DownloadCompiler compiler;

    StandardFormats(String usage, DownloadCompiler compiler) {
        this.usage = usage;
        this.compiler = compiler;
    }

    public String usage() {
        return usage;
    }

    @Override
    public DownloadCompiler.Compiled compile(DownloadCompiler.Params params) {
        // Each constant's behaviour lives entirely in the lambda passed to its constructor.
        return compiler.compile(params);
    }
}
