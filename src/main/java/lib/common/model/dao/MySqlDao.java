/*
 * Supplies the MySQL specifics of a JDBC data-access base: a data source configured once by
 * connect, backticked field names, and create statements that keep an existing table or replace an
 * existing view. Query connections come from that same data source, so connect must run before
 * getConnection. The column-type strings help subclasses declare unsigned auto-increment keys and
 * foreign-key references.
 */
package lib.common.model.dao;

import com.mysql.jdbc.jdbc2.optional.MysqlDataSource;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import lib.common.util.ConsoleUtil;

public abstract class MySqlDao extends JDBCDao {

    /**
     * Column definitions for table declarations. The pattern forms take the referenced table and
     * then the column through String.format.
     */
    public static final String INT_AI_PK = "int unsigned auto_increment primary key";
    public static final String LONG_AI_PK = "bigint unsigned auto_increment primary key";
    public static final String INT_PK_FK_PATTERN = "int unsigned primary key references %s (%s)";

    public static final String INT_FK_PATTERN = "int unsigned references %s (%s)";
    public static final String LONG_FK_PATTERN = "bigint unsigned references %s (%s)";
    public static final String LONG_PK_FK_PATTERN = "bigint unsigned primary key references %s (%s)";

    MysqlDataSource dataSource = new MysqlDataSource();

    public void connect(String server, int port, String database, String user, String password) throws SQLException {
        dataSource.setServerName(server);
        dataSource.setPort(port);
        dataSource.setDatabaseName(database);
        dataSource.setUser(user);
        dataSource.setPassword(password);
        // With auto-reconnect set, the MySQL driver may reopen a connection the server has
        // dropped.
        dataSource.setAutoReconnect(true);
        // Opens one connection at once so bad host or credentials throw here, not on the first
        // query, and closes it after reading the server's name.
        Connection conn = dataSource.getConnection();
        DatabaseMetaData dmd = conn.getMetaData();
        ConsoleUtil.debug(getClass(), "product name: " + dmd.getDatabaseProductName());
        ConsoleUtil.debug(getClass(), "product version: " + dmd.getDatabaseProductVersion());
        conn.close();
        ConsoleUtil.debug(getClass(), "server: " + server);
        ConsoleUtil.debug(getClass(), "database: " + database);
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Uses the data source configured in connect. Before connect, it has no server, database
        // or credentials.
        return dataSource.getConnection();
    }

    @Override
    protected String wrapField(String name) {
        // Example: order becomes `order`, so reserved words can be used as column names.
        return String.format("`%s`", name);
    }

    @Override
    protected String getCreateTableStmt(String tableName) {
        return "create table if not exists " + tableName;
    }

    @Override
    protected String getCreateViewStmt(String viewName) {
        return "create or replace view " + viewName;
    }
}
