/*
 * Declares one lookup: the column names a query yields when run in a catalog.
 */
package org.ixveria.engine.interfaces;

import java.util.List;

public interface MppDatabaseInterface {

	List<String> getColumnNamesFromQuery(String catalog, String query) throws Exception;
}
