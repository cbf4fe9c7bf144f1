package extractschema.main;

import java.util.List;
import java.util.Map;

/**
 * Every method here returns null for any server, so callers must null-check before iterating the
 * result.
 */
public class ExtractMySqlSchema extends ExtractSchema {

	@Override
	public
	List<String> getSchema(String server) {
		return null;
	}

	@Override
	public
	List<String> getRelationsList(String server) {
		return null;
	}

	@Override
	public
	Map<String, List<String>> getRelationsMap(String server) {
		return null;
	}

}
