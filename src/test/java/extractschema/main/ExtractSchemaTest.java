package extractschema.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ExtractSchemaTest {

	static final String SCHEMA = "src/test/resources/schema.sql";

	// the three calls one after another on one extractor: each must connect again after the last closed;
	// the lists are compared sorted, as their order is the server's or a HashMap's
	static void check(ExtractSchema es, String host) {
		List<String> schema = es.getSchema(host);
		schema.sort(null);
		assertEquals(List.of("customer", "orders"), schema);
		List<String> relations = es.getRelationsList(host);
		relations.sort(null);
		assertEquals(List.of("customer(id,name)", "orders(order_id,customer_id,amount)"), relations);
		// Map equality ignores key order, but each column list must still be in the table's column
		// order.
		assertEquals(Map.of("customer", List.of("id", "name"), "orders", List.of("order_id", "customer_id", "amount")),
				es.getRelationsMap(host));
	}

	// a server or database without tables: empty results, nothing thrown
	static void checkEmpty(ExtractSchema es, String host) {
		assertTrue(es.getSchema(host).isEmpty());
		assertTrue(es.getRelationsList(host).isEmpty());
		assertTrue(es.getRelationsMap(host).isEmpty());
	}

	// runs the stand-in VoltDB server on a DDL file, stopped and gone when the test ends
	static void withVoltDB(String ddl, Runnable test) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		// The server runs as a single-file source program from the relative path stubs/, so the
		// tests must run from the project root.
		Process server = new ProcessBuilder(java, "stubs/VoltDBServer.java", ddl).inheritIO().start();
		try {
			test.run();
		} finally {
			// Waiting for the process to end frees port 21212 before the next test starts another
			// server on it.
			server.destroy();
			server.waitFor();
		}
	}

	@Test
	public void voltDB() throws Exception {
		withVoltDB(SCHEMA, () -> check(new ExtractVoltDBSchema(), "localhost:21212"));
	}

	@Test
	public void voltDBWithoutTables() throws Exception {
		withVoltDB("/dev/null", () -> checkEmpty(new ExtractVoltDBSchema(), "localhost:21212"));
	}

	@Test
	public void mySql() throws Exception {
		try (Connection conn = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/?user=root");
				Statement st = conn.createStatement()) {
			// Dropping first lets a run start clean when an earlier run left the database behind.
			st.execute("DROP DATABASE IF EXISTS extractschema_test");
			st.execute("CREATE DATABASE extractschema_test");
			st.execute("USE extractschema_test");
			// The file is split at every semicolon, so no statement may hold one inside it; blank
			// pieces, such as the one after the last semicolon, are skipped.
			for (String sql : Files.readString(Path.of(SCHEMA)).split(";"))
				if (!sql.isBlank())
					st.execute(sql);
		}
		check(new ExtractMySqlSchema(), "127.0.0.1:3306/extractschema_test?user=root");
		// a database that does not exist
		checkEmpty(new ExtractMySqlSchema(), "127.0.0.1:3306/extractschema_missing?user=root");
	}
}
