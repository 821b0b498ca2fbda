/*
 * Lists database platform kinds as enum constants, one per platform.
 */
package org.ixveria.engine.metadata;

public enum DBTypes {
	JDBC,
	POSTGRES,
	ORACLE,
	EXADATA,
	SQLSERVER,
	MYSQL,
	MARIADB,
	DB2,
	AS400,
	HIVE,
	NETEZZA,
	GREENPLUM,
	REDSHIFT,
	SNOWFLAKE,
	SYNAPSE
}
