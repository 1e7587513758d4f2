// Stand-in for afinal's DbModel (net.tsz.afinal.db.sqlite): one row of a raw SQL query, read by
// column name.
package net.tsz.afinal.db.sqlite;

import java.util.HashMap;

public class DbModel {
	private final HashMap<String, Object> dataMap = new HashMap<String, Object>();

	public int getInt(String column) {
		Object value = dataMap.get(column);
		if (value instanceof Number) {
			return ((Number) value).intValue();
		}
		return value == null ? 0 : Integer.parseInt(value.toString());
	}

	public void set(String column, Object value) {
		dataMap.put(column, value);
	}
}
