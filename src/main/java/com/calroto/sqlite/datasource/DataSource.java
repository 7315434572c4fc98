/*
 * Supplies a database's schema, if it has one, and its ordered migration list.
 */
package com.calroto.sqlite.datasource;

import com.calroto.sqlite.migrations.Migration;
import com.calroto.sqlite.schema.Schema;

import java.util.List;

public interface DataSource {
    public boolean hasSchema();

    public Schema getSchema();

    public List<Migration> getMigrations();
}
