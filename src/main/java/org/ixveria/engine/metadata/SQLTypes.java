/*
 * Integer type codes held as public static fields, grouped as a base set, JDBC 4.0 and 4.1
 * additions and one extra code.
 */
package org.ixveria.engine.metadata;

/**
 * These are the equivalent SQL Int Type values defined in java.sql.Types.
 */
public class SQLTypes {
	  /**
	   * These fields are static but not final, so they are not compile-time constants: they cannot
	   * serve as switch case labels, and any code may reassign them for every user of the class.
	   */
	  public static int BIT = -7;
	  public static int TINYINT = -6;
	  public static int SMALLINT = 5;
	  public static int INTEGER = 4;
	  public static int BIGINT = -5;
	  public static int FLOAT = 6;
	  public static int REAL = 7;
	  public static int DOUBLE = 8;
	  public static int NUMERIC = 2;
	  public static int DECIMAL = 3;
	  public static int CHAR = 1;
	  public static int VARCHAR = 12;
	  public static int LONGVARCHAR = -1;
	  public static int DATE = 91;
	  public static int TIME = 92;
	  public static int TIMESTAMP = 93;
	  public static int BINARY = -2;
	  public static int VARBINARY = -3;
	  public static int LONGVARBINARY = -4;
	  /**
	   * NULL here is the type code 0, not a Java null.
	   */
	  public static int NULL = 0;
	  public static int OTHER = 1111;
	  public static int JAVA_OBJECT = 2000;
	  public static int DISTINCT = 2001;
	  public static int STRUCT = 2002;
	  public static int ARRAY = 2003;
	  public static int BLOB = 2004;
	  public static int CLOB = 2005;
	  public static int REF = 2006;
	  public static int DATALINK = 70;
	  public static int BOOLEAN = 16;

	  /* JDBC 4.0 types */
	  public static int ROWID = -8; /* row id */
	  public static int NCHAR = -15;
	  public static int NVARCHAR = -9;
	  public static int LONGNVARCHAR = -16;
	  public static int NCLOB = 2011;
	  public static int SQLXML = 2009;

	  /* JDBC 4.1 types */
	  public static int TIME_WITH_TIMEZONE = 2013;
	  public static int TIMESTAMP_WITH_TIMEZONE = 2014;

	  // non-standard type code, not part of java.sql.Types
	  public static int DATETIMEOFFSET = -155;
}
