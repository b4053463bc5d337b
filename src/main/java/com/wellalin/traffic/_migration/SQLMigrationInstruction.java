/*
 * Holds one migration step: its forward SQL, its undo SQL, whether a failure triggers rollback,
 * and text for logs.
 */
package com.wellalin.traffic._migration;

class SQLMigrationInstruction {

    String sql;
    String sqlrollback;
    boolean onFailRollback;
    String entity;
    String debug;

    /**
     * Creates a new instance of SQLMigrationInstruction
     */
    public SQLMigrationInstruction() {
    }

    public SQLMigrationInstruction(String sql) {
        this.sql = sql;
    }
}
