/*
 * Reads table and column names from a VoltDB cluster by calling the @SystemCatalog system
 * procedure and returns them lowercased, as a list or a table-to-columns map. Every public query
 * method shares one client field: it connects lazily through connectToVoltDB, runs its query and
 * then calls closeConnection. closeConnection resets the field, so the next call opens a fresh
 * connection. Procedure and I/O errors are printed, and the method returns whatever was gathered
 * before the error.
 */
package extractschema.main;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.voltdb.VoltTable;
import org.voltdb.VoltTableRow;
import org.voltdb.VoltType;
import org.voltdb.client.Client;
import org.voltdb.client.ClientConfig;
import org.voltdb.client.ClientFactory;
import org.voltdb.client.ProcCallException;

public class ExtractVoltDBSchema extends ExtractSchema {

	/**
	 * This holds the connection only while a query runs; closeConnection sets it back to null.
	 */
	private Client client = null;
	@Override
	public List<String> getSchema(String host) {
		VoltTable[] vt = null;
		List<String> ls = new ArrayList<String>();
		if(client == null)
			client = connectToVoltDB(host);
		try {
			// The TABLES selector returns one row per table, and column 2 of each row holds the
			// table name.
			vt = client.callProcedure("@SystemCatalog", "TABLES").getResults();
			VoltTableRow row = null;
			if(vt == null)
				return null;
			for (VoltTable node : vt) {
				//set row to the Voltable itself, then rewind it
				row = node;
				// resetRowPosition moves the cursor back before the first row so that advanceRow
				// visits every row of each result table.
				row.resetRowPosition();
				while (row.advanceRow()) {
					ls.add(row.getString(2).toLowerCase());
				}
			}
		} catch (IOException | ProcCallException e) {
			e.printStackTrace();
		}
		closeConnection(client);
		return ls;
	}

	@Override
	public List<String> getRelationsList(String host) {
		StringBuilder sb = new StringBuilder();
		List<String> ls = new ArrayList<>();
		Map<String,List<String>> tables = new HashMap<>(); //table name as key
		if(client == null)
			client = connectToVoltDB(host);
		try {
			// The COLUMNS selector returns one row per column, with the table name in column 2 and
			// the column name in column 3.
			VoltTable[] vt = client.callProcedure("@SystemCatalog", "COLUMNS").getResults();
			VoltTableRow row = null;
			List<String> val = null;
			for (VoltTable node : vt) {		
				//set row to the Voltable itself, then rewind it
				row = node;
				row.resetRowPosition();
				while (row.advanceRow()) {
					String key = row.getString(2);
					if(tables.containsKey(key)) {
						val = tables.get(key);
						val.add(row.getString(3));
					} else {
						val = new ArrayList<>();
						val.add(row.getString(3));						
						tables.put(key, val);
					}
				}
			}
			// Tables are rendered in HashMap order, and lowercasing is applied only to the
			// finished string.
			tables.forEach((k,v) -> {
				sb.append(k + "(");
				for(String vl : v)
					sb.append(vl + ",");
				// This replaces the trailing comma with a closing parenthesis, so "t(a,b," becomes
				// "t(a,b)". Each key exists only because at least one column row was seen, so a
				// comma is always present here.
				sb.replace(sb.length()-1, sb.length(), ")");
				ls.add(sb.toString().toLowerCase());
				sb.setLength(0);
			});
		} catch (ProcCallException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		closeConnection(client);
		return ls;
	}

	@Override
	public Map<String, List<String>> getRelationsMap(String host) {
		Map<String,TreeMap<Integer,String>> tables = new HashMap<>();
		Map<String, List<String>> relationsMap = new HashMap<>();
		if(client == null)
			client = connectToVoltDB(host);
		try {
			VoltTable[] vt = client.callProcedure("@SystemCatalog", "COLUMNS").getResults();
			VoltTableRow row = null;
			TreeMap<Integer,String> val = null;
			for (VoltTable node : vt) {				
				//set row to the Voltable itself, then rewind it
				row = node;
				row.resetRowPosition();
				while (row.advanceRow()) {
					String key = row.getString(2).toLowerCase();
					// Column 16 is the column's ordinal position. Keying the TreeMap by it puts
					// the columns in declared order, whatever order the rows arrive in.
					Integer ordinal_pos = (Integer)row.get(16, VoltType.INTEGER);
					if(tables.containsKey(key)) {
						val = tables.get(key);
						val.put(ordinal_pos, row.getString(3).toLowerCase());
					} else {
						val = new TreeMap<>();
						val.put(ordinal_pos, row.getString(3).toLowerCase());						
						tables.put(key, val);
					}
				}
			}
			tables.forEach((k,v) -> {
				List<String> value = new ArrayList<>();
				for(Map.Entry<Integer,String> entry : v.entrySet()) {
					value.add(entry.getValue());
				}
				relationsMap.put(k, value);
			});
		} catch (ProcCallException e) {
			e.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}

		closeConnection(client);
		return relationsMap;
	}	
	Client connectToVoltDB(String host) {
		Client client = null;
		// The retry delay doubles after each failure, 1, 2, 4, then 8 seconds, and then stays at
		// 8. The loop retries until a connection succeeds, and an interrupted sleep is ignored.
		int sleep = 1000;
		ClientConfig clientConfig = new ClientConfig("program", "none");
		client = ClientFactory.createClient(clientConfig);
		while (true) {
			try {
				client.createConnection(host);
				System.out.printf("Connected to VoltDB node at: %s.\n",host);
				break;
			}
			catch (Exception e) {
				System.err.printf("Connection failed - retrying in %d second(s).\n", sleep / 1000);
				try {
					Thread.sleep(sleep);
				} catch (Exception interrupted) {}

				if (sleep < 8000) {
					sleep += sleep;
				}
			}
		}
		return client;
	}
	public void closeConnection(Client client){
		if(client != null) {
			try {
				System.out.println("Closing Voltdb connection");
				client.close();
				// Clearing the field means the next query reconnects instead of reusing the closed
				// client.
				this.client = null;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints each table with its ordered column list for a node on localhost at port 21212.
	 */
	public static void main(String args[]) {
		ExtractVoltDBSchema ed = new ExtractVoltDBSchema();
		Map<String, List<String>> ls = ed.getRelationsMap("localhost:21212");
		for (Map.Entry<String, List<String>> entry : ls.entrySet()) {
			System.out.println(entry.getKey() + " Value = "
					+ entry.getValue());
		}
	}

}
