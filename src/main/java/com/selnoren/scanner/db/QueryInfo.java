/*
 * Out-parameter that route fills with the table and merged where clause.
 */
package com.selnoren.scanner.db;

public class QueryInfo {
	public String table;
	public String where;
}
