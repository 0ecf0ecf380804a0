// Stand-in for the host framework's pooled prepared statement holder.
package com.adventnet.management.transaction;

import java.sql.PreparedStatement;

public class PreparedStatementWrapper {
    private final PreparedStatement statement;

    public PreparedStatementWrapper(PreparedStatement statement) {
        this.statement = statement;
    }

    public PreparedStatement getPreparedStatement() {
        return statement;
    }
}
