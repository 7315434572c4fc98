package com.calroto.sqlite.schema;

import java.util.List;

/**
 * The statements that create a database at its first version.
 */
public class Schema {
    private final List<String> mStatements;

    public Schema(List<String> statements) {
        mStatements = statements;
    }

    public List<String> getStatements() {
        return mStatements;
    }
}
