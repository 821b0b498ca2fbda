package org.ixveria.messaging.metadata;

/**
 * Properties kept for one JDBC driver class.
 */
public class MaestroJdbcProperty {

	public String driver_class;
}
