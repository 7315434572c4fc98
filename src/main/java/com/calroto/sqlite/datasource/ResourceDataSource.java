/*
 * Reads a schema file and numbered migration files from the class loader's resources and splits
 * each into SQL statements. Migrations are found by probing 2.sql, 3.sql and so on until one is
 * missing, so a gap ends the list.
 */
package com.calroto.sqlite.datasource;

import com.calroto.sqlite.migrations.Migration;
import com.calroto.sqlite.schema.Schema;
import com.calroto.transport.util.Streams;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;

/**
 * A schema and migrations shipped as class path resources: the schema file, and in the migrations
 * folder the files 2.sql, 3.sql, ... for the versions after the schema's first. Statements end
 * with a semicolon at the end of a line.
 */
public class ResourceDataSource implements DataSource {
    private final String mSchemaPath;
    private final String mMigrationsPath;

    public ResourceDataSource(String schemaPath, String migrationsPath) {
        mSchemaPath = schemaPath;
        mMigrationsPath = migrationsPath;
    }

    @Override
    public boolean hasSchema() {
        return getClass().getClassLoader().getResource(mSchemaPath) != null;
    }

    @Override
    public Schema getSchema() {
        return new Schema(statements(mSchemaPath));
    }

    @Override
    public List<Migration> getMigrations() {
        List<Migration> migrations = new LinkedList<Migration>();
        // Version 1 is the schema itself, so the probe starts at 2. With 2.sql, 3.sql and 5.sql
        // present, only versions 2 and 3 are returned.
        for (int version = 2; getClass().getClassLoader().getResource(mMigrationsPath + "/" + version + ".sql") != null; version++) {
            migrations.add(new Migration(version, statements(mMigrationsPath + "/" + version + ".sql")));
        }
        return migrations;
    }

    private List<String> statements(String path) {
        InputStream in = getClass().getClassLoader().getResourceAsStream(path);
        // A missing resource is an unchecked error rather than an empty statement list.
        if (in == null) throw new IllegalStateException("No resource " + path);
        String sql;
        // try-with-resources closes the stream even when reading fails. I/O errors are rethrown
        // unchecked because these methods declare no checked exceptions.
        try (InputStream stream = in) {
            sql = new String(Streams.readFully(stream), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<String> statements = new LinkedList<String>();
        // Splits only where a semicolon ends a line, trailing whitespace allowed, so a semicolon
        // inside a line stays and the ending semicolon is dropped. "CREATE TABLE t(a);\n--
        // note\nINSERT ...;\n" yields two statements.
        for (String statement : sql.split(";\\s*\\n")) {
            StringBuilder code = new StringBuilder();
            for (String line : statement.split("\\n")) {
                // Drops whole lines starting with -- after leading whitespace. A trailing --
                // comment on a code line stays.
                if (!line.trim().startsWith("--")) code.append(line).append('\n');
            }
            // Blank or comment-only chunks, such as the text after the last semicolon, are
            // skipped.
            if (!code.toString().trim().isEmpty()) statements.add(code.toString().trim());
        }
        return statements;
    }
}
