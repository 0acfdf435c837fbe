/*
 * Integration test of MySqlDao against a live server. ShopDao builds a schema with the DAO's
 * helpers: a table and a column named with SQL reserved words, a child table with a foreign key,
 * and a view joining the two. The test checks three things: connecting with a wrong password
 * throws, the schema can be created and filled, and creating it again over existing tables and
 * data succeeds without losing rows.
 */
package lib.common.model.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.Test;

/**
 * Connects to the MySQL server the system properties mysql.host, mysql.port, mysql.db, mysql.user
 * and mysql.password name (MariaDB in CI).
 */
public class MySqlDaoTest
{
	private static String p(String name, String def)
	{
		// Falls back to the given default when the property is unset, for example port 3306.
		return System.getProperty("mysql." + name, def);
	}

	/** A caller's DAO: one table with reserved-word names, a child table and a view over both. */
	private static class ShopDao extends MySqlDao
	{
		void connect(String password) throws SQLException
		{
			connect(p("host", "localhost"), Integer.parseInt(p("port", "3306")), p("db", "oldwine_test"),
					p("user", "oldwine"), password);
		}

		void createSchema(Statement s) throws SQLException
		{
			// "order" and "desc" are reserved words, so every identifier goes through `wrapField`,
			// just as the hand-written SQL in the test wraps these names in backticks.
			// `INT_FK_PATTERN` is filled with the referenced table and column.
			s.execute(getCreateTableStmt(wrapField("order")) + " (" + wrapField("id") + " " + INT_AI_PK + ", "
					+ wrapField("desc") + " varchar(20))");
			s.execute(getCreateTableStmt(wrapField("line")) + " (" + wrapField("id") + " " + LONG_AI_PK + ", "
					+ wrapField("order") + " " + String.format(INT_FK_PATTERN, wrapField("order"), wrapField("id")) + ")");
			s.execute(getCreateViewStmt(wrapField("order_lines")) + " as select o." + wrapField("desc") + ", count(l."
					+ wrapField("id") + ") n from " + wrapField("order") + " o left join " + wrapField("line") + " l on l."
					+ wrapField("order") + " = o." + wrapField("id") + " group by o." + wrapField("id"));
		}
	}

	@Test
	public void connectsAndCreatesTablesAndViewAgain() throws Exception
	{
		ShopDao dao = new ShopDao();
		// Prefixing "wrong" guarantees the password differs from the real one, so the connection
		// must fail with an SQLException.
		assertThrows(SQLException.class, () -> dao.connect("wrong" + p("password", "oldwine")));
		dao.connect(p("password", "oldwine"));
		try (Connection c = dao.getConnection(); Statement s = c.createStatement())
		{
			// Each run starts from an empty database. The view is dropped first because it reads
			// both tables, and `line`, which references `order`, is listed before it.
			s.execute("drop view if exists order_lines");
			s.execute("drop table if exists line, `order`");
			dao.createSchema(s);
			PreparedStatement ps = c.prepareStatement("insert into `order` (`desc`) values (?)");
			ps.setString(1, "bordeaux");
			ps.executeUpdate();
			ps = c.prepareStatement("insert into line (`order`) values (?)");
			ps.setInt(1, 1);
			ps.executeUpdate();
			// Runs the same insert twice, giving two lines for order 1, so the view must count 2.
			ps.executeUpdate();
			// The second `createSchema` runs over existing tables, a filled table and an existing
			// view. It must succeed and keep the rows that the query below reads.
			dao.createSchema(s);
			ResultSet rs = s.executeQuery("select * from order_lines");
			rs.next();
			assertEquals("bordeaux", rs.getString(1));
			assertEquals(2, rs.getInt(2));
		}
	}
}
