package com.calroto.sqlite.migrations;

import java.util.List;

/**
 * The statements that bring a database to a version.
 */
public class Migration {
    private final int mVersion;
    private final List<String> mStatements;

    public Migration(int version, List<String> statements) {
        mVersion = version;
        mStatements = statements;
    }

    public int getVersion() {
        return mVersion;
    }

    public List<String> getStatements() {
        return mStatements;
    }
}
