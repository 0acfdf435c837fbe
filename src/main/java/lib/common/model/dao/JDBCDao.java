package lib.common.model.dao;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * JDBC access; dialects give the connection and the SQL pieces.
 */
public abstract class JDBCDao
{
	public abstract Connection getConnection() throws SQLException;

	/** Quotes a table or column name. */
	protected abstract String wrapField(String name);

	/** Start of a create-table statement; the column list follows in parentheses. */
	protected abstract String getCreateTableStmt(String tableName);

	/** Start of a create-view statement. */
	protected abstract String getCreateViewStmt(String viewName);
}
