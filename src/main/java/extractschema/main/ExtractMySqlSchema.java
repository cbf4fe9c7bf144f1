/*
 * Reads table and column names from a MySQL database through JDBC metadata, opening a new
 * connection on each call and lowercasing every name. getRelationsList builds on getRelationsMap
 * and renders each table as name(col1,col2).
 */
package extractschema.main;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The server string is a JDBC URL after "jdbc:mysql://" naming the database, e.g. localhost:3306/test?user=root.
 */
public class ExtractMySqlSchema extends ExtractSchema {

	@Override
	public
	List<String> getSchema(String server) {
		List<String> ls = new ArrayList<>();
		// Only tables of the connection's current catalog are listed; column 3 of the getTables
		// result is the table name.
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + server);
				ResultSet rs = conn.getMetaData().getTables(conn.getCatalog(), null, "%", null)) {
			while (rs.next())
				ls.add(rs.getString(3).toLowerCase());
		} catch (SQLException e) {
			e.printStackTrace();
		}
		return ls;
	}

	@Override
	public
	List<String> getRelationsList(String server) {
		List<String> ls = new ArrayList<>();
		// For example, a table t with columns a and b becomes "t(a,b)"; the list follows the
		// HashMap's iteration order, not database order.
		getRelationsMap(server).forEach((k,v) -> ls.add(k + "(" + String.join(",", v) + ")"));
		return ls;
	}

	@Override
	public
	Map<String, List<String>> getRelationsMap(String server) {
		Map<String, List<String>> tables = new HashMap<>();
		// rows come ordered by table and ordinal position, so columns keep their declared order
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://" + server);
				ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, "%", "%")) {
			// Column 3 is the table name and column 4 the column name; computeIfAbsent creates a
			// table's list when its first column arrives.
			while (rs.next())
				tables.computeIfAbsent(rs.getString(3).toLowerCase(), k -> new ArrayList<>()).add(rs.getString(4).toLowerCase());
		} catch (SQLException e) {
			// On failure the map keeps whatever rows were read before the error, which may be
			// none.
			e.printStackTrace();
		}
		return tables;
	}

}
