/*
 * Declares lookups that depend on the database dialect. Each takes a DBTypes value, and most also
 * take a catalog, schema and table. They answer with lists of column names, a row count given as a
 * list, or SQL text. Any of them may throw.
 */
package org.ixveria.engine.interfaces;

import java.util.List;

import org.ixveria.engine.metadata.DBTypes;

public interface JdbcDialectInterface {

	/**
	 * Returns the names as strings, so callers compare columns by name and not by position.
	 */
	List<String> dGetPrimaryKeyColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	List<String> dGetForeignKeyColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	List<String> dGetDistributeColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	List<String> dGetIndexColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	List<String> dGetSortColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	List<String> dGetPseudoColumns(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	/**
	 * The count comes back as a list of strings rather than as a number, so callers must parse it.
	 */
	List<String> dGetUniqueRowCount(DBTypes dialect, String catalog, String schema, String table) throws Exception;

	/**
	 * Builds SQL text that reads at most `limit` rows; it does not run the query.
	 */
	String dGetPreviewQuery(DBTypes dialect, String catalog, String schema, String table, int limit) throws Exception;

	/**
	 * Takes no table, so the condition it returns depends only on the dialect and the limit.
	 */
	String dGetLimitWhereCondition(DBTypes dialect, int limit) throws Exception;
}
