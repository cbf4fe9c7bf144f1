package extractschema.main;

import java.util.List;
import java.util.Map;

/**
 * Each call takes a host string; implementations may connect, read the catalog and close per call.
 */
public abstract class ExtractSchema {
	//extract schema for a particular server
	public abstract List<String> getSchema(String host);
	//extract relations in "r(a,b,c...)" format and return a list
	public abstract List<String> getRelationsList(String host);
	// extract the relations in a map with table name as key and field name as values.
	public abstract Map<String, List<String>> getRelationsMap(String host);

}
