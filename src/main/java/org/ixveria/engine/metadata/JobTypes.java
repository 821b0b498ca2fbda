/*
 * Enum constants naming job platform kinds; declaration order fixes each ordinal.
 */
package org.ixveria.engine.metadata;

public enum JobTypes {
	POSTGRES,
	NETEZZA,
	REDSHIFT,
	GREENPLUM,
	SNOWFLAKE,
	SYNAPSE,
	YELLOWBRICK,
	SPARKSQL,
	DATABRICKS,
	CLICKHOUSE,
	FIREBOLT, 
	EXASOL
}
