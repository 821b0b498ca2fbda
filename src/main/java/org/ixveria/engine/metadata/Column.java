/*
 * Holds one table column's name, type text, size and role flags, and turns the column's JDBC type
 * code into a column-type string for a chosen target database. A Column is built from a name and
 * type or from a pipe-separated metadata line. A caller then fills sqlType, length and scale and
 * calls updateDataType, which rewrites dataType in place. The expression setters and getters
 * decide how the column appears in a select list, while setPrefix, enclose and getSparkSQLType
 * derive text without changing any field. All fields are public and mutable, and clone copies
 * every one of them into a new instance.
 */
package org.ixveria.engine.metadata;

import org.ixveria.share.Helper;

public class Column {

  /**
   * The name used in generated SQL; when isExpression is true it also serves as the alias after AS
   * in getColumnWithExpression.
   */
  public String columnName = "";

  /**
   * Free-form type text; the string constructor stores it as given, and updateDataType overwrites
   * it with target syntax such as "VARCHAR(20)".
   */
  public String dataType = "";

  /**
   * Equal to columnName unless setExpression was used; both constructors and setColumnName keep
   * the two in step.
   */
  public String columnExpression = "";

  /**
   * Chooses which of columnName or columnExpression the getters return; within this class only
   * setExpression sets it to true.
   */
  public boolean isExpression = false;

  /**
   * The six role flags are boxed Booleans that start false; in this class only the eight-field
   * form of the string constructor and clone assign them.
   */
  public Boolean isDistribute = false;

  public Boolean isOrganize = false;

  public Boolean isKey = false;

  public Boolean isIdentity = false;

  public Boolean isSecure = false;

  public Boolean isPseudo = false;

  // transfer from JDBC column properties
  public int sqlType = 0;

  /**
   * Character size, or precision for NUMERIC and DECIMAL. updateDataType places it in the type's
   * parentheses, and getEncodedLength caps it. It stays zero until set.
   */
  public long length = 0;

  /**
   * Digits after the decimal point, written as the second argument of the numeric types; for
   * example, length 10 with scale 2 gives "NUMERIC(10,2)".
   */
  public int scale = 0;

  /**
   * Plain column: the expression text mirrors the name, so getExpression and
   * getColumnWithExpression both return column_name until setExpression is called.
   */
  public Column(String column_name, String data_type) {
    this.columnName = column_name;
    this.dataType = data_type;
    this.isExpression = false;
    this.columnExpression = columnName;
  }

  /**
   * The pipe is escaped because split takes a regular expression. Exactly five fields are read as
   * name, type, length, an unread field and scale, so "amount|DECIMAL|12|x|2" gives length 12 and
   * scale 2. Any other count is read as name and type followed by six flags, so fewer than eight
   * fields throws ArrayIndexOutOfBoundsException. split drops trailing empty fields, which lowers
   * the count tested here.
   */
  public Column(String data_str) {
    String[] ss = data_str.split("\\|");
    if (ss.length == 5) {
      this.columnName = ss[0];
      this.dataType = ss[1];
      // Non-numeric length or scale text makes parseLong or parseInt throw NumberFormatException,
      // which is not caught here.
      this.length = Long.parseLong(ss[2]);
      this.scale = Integer.parseInt(ss[4]);
    } else {
      this.columnName = ss[0];
      this.dataType = ss[1];
      this.isDistribute = Helper.isTrue(ss[2]);
      this.isOrganize = Helper.isTrue(ss[3]);
      // The fifth field sets identity and the sixth sets key, the reverse of the order the fields
      // are declared in.
      this.isIdentity = Helper.isTrue(ss[4]);
      this.isKey = Helper.isTrue(ss[5]);
      this.isSecure = Helper.isTrue(ss[6]);
      this.isPseudo = Helper.isTrue(ss[7]);
    }
    // Both parsing forms leave the column as a plain name with no expression.
    this.isExpression = false;
    this.columnExpression = columnName;
  }

  /**
   * Renames the column and clears any expression, so afterwards getColumnWithExpression returns
   * just the new name.
   */
  public void setColumnName(String column_name) {
    this.columnName = column_name;
    this.columnExpression = column_name;
    this.isExpression = false;
  }

  /**
   * Stores the same text as both name and expression, so setExpression("a+b") makes
   * getColumnWithExpression return "a+b AS a+b". A distinct alias needs the columnName field
   * assigned directly afterwards, because setColumnName would clear the flag.
   */
  public void setExpression(String expression_input) {
    this.columnName = expression_input;
    this.columnExpression = expression_input;
    this.isExpression = true;
  }

  /**
   * Returns the expression when one is set, otherwise the bare name. The constructors and setters
   * shown here always keep both fields equal, so the branches differ only after a field is
   * assigned directly.
   */
  public String getExpression() {
    if (isExpression)
      return columnExpression;
    else
      return columnName;
  }

  /**
   * Select-list form: the bare name for a plain column, or "expression AS alias" when isExpression
   * is set; for example, columnExpression "a+b" with columnName "total" gives "a+b AS total".
   */
  public String getColumnWithExpression() {
    if (!isExpression)
      return columnName;
    else
      return columnExpression + " AS " + columnName;
  }

  /**
   * Builds a new instance through the two-argument constructor, then copies all thirteen fields,
   * so the copy can be edited without touching this one. The String and Boolean values are shared,
   * which cannot leak changes because both types are immutable. Object.clone is not called, so no
   * Cloneable declaration is needed.
   */
  @Override
  public Column clone() {
    Column col = new Column(this.columnName, this.dataType);
    col.columnExpression = this.columnExpression;
    col.isExpression = this.isExpression;
    col.isDistribute = this.isDistribute;
    col.isOrganize = this.isOrganize;
    col.isKey = this.isKey;
    col.isIdentity = this.isIdentity;
    col.isSecure = this.isSecure;
    col.isPseudo = this.isPseudo;
    col.sqlType = this.sqlType;
    col.length = this.length;
    col.scale = this.scale;
    return col;
  }

  /**
   * Returns prefix plus name without storing it; for example, "t." and "id" give "t.id". It uses
   * columnName, not the expression.
   */
  public String setPrefix(String prefix) {
    return prefix + columnName;
  }

  /**
   * Wraps the name in the same text on both sides; for example, a backtick around id gives `id`.
   * Nothing is stored.
   */
  public String enclose(String data) {
    return data + columnName + data;
  }

  /**
   * Removes every "Type", "type" and "TYPE" substring wherever it occurs, not only as a suffix, so
   * "IntegerType" becomes "Integer". Mixed-case spellings such as "TyPe" are left as they are.
   */
  public String getSparkSQLType() {
    return dataType.replace("Type", "").replace("type", "").replace("TYPE", "");
  }

  /**
   * Package-private size estimate. A length above Helper.MAX_JDBC_SIZE is reported through
   * Helper.stdInfo and lowered to that value in the field itself, so the cap persists after the
   * call.
   */
  long getEncodedLength() {
    if(length > Helper.MAX_JDBC_SIZE) {
      Helper.stdInfo("Column [" + columnName + "] size [" + length + "] will be shrinked to base size [" + Helper.MAX_JDBC_SIZE + "]");
      length = Helper.MAX_JDBC_SIZE;
    }
    // Counts four units for every started group of three and adds 8. outputLength is then already
    // a multiple of four, so the next line's rounding leaves it unchanged and only adds 4. For
    // length 10: (12/3)*4 = 16, plus 8 gives 24, and the result is 28. For length 0 the result is
    // 12.
    long outputLength = (length + 2) / 3 * 4 + 8;
    return ((outputLength / 4) * 4 + 4);
  }

  // after load SQL metadata to Column, update the data_type to target
  public boolean updateDataType(JobTypes job_type) {
    // Zone-aware timestamps are folded into TIMESTAMP before any target branch, so each branch
    // below maps them through its TIMESTAMP case.
    if(sqlType == SQLTypes.TIMESTAMP_WITH_TIMEZONE || sqlType == SQLTypes.DATETIMEOFFSET) {sqlType = SQLTypes.TIMESTAMP;}
    // Precision above 38 is cut to 38 for every target before dispatch, so length 40 with scale 2
    // becomes NUMERIC(38,2) on NETEZZA; the field itself changes, not just the text.
    if ((sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) && length > 38) {length = 38;}
    // Each target branch is an if-else chain on sqlType that assigns dataType and returns true,
    // and codes that are not listed fall to the chain's last else. Targets are tested in order
    // with ==, and the first match wins.
    if (job_type == JobTypes.NETEZZA) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "REAL";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        // FLOAT and DOUBLE share DOUBLE PRECISION, while REAL keeps REAL.
        dataType = "DOUBLE PRECISION";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "NUMERIC(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "CHAR(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        // Among the branches, NETEZZA is the only target that keeps ROWID as ROWID(length); every
        // other target turns it into a character type.
        dataType = "ROWID(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "NCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "NVARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "NVARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "NVARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "TIME";
      } else {
        // Unlisted codes get a fixed-size VARCHAR(8); other targets use VARCHAR(256) or an unsized
        // VARCHAR for the same case.
        dataType = "VARCHAR(8)";
      }
      return true;
    } else if (job_type == JobTypes.REDSHIFT) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "boolean";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "boolean";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "smallint";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "integer";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "bigint";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "real";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "double precision";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        if (length > 38) {length = 38;}
        dataType = "numeric(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "char(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "char(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "date";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "timestamp";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "varchar(16)";
      } else {
        dataType = "varchar(8)";
      }
      return true;
    }else if (job_type == JobTypes.SYNAPSE) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "bit";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "bit";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "smallint";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "int";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "bigint";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "real";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "float";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        if (length > 38) {length = 38;}
        dataType = "numeric(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "char(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "nchar(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "nvarchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "date";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "datetime";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "varchar(16)";
      } else {
        dataType = "varchar(8)";
      }
      return true;
    } else if (job_type == JobTypes.GREENPLUM) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "REAL";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE PRECISION";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "NUMERIC(" + length + "," + scale + ")";
        if (length > 38) {length = 38;}
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "CHARACTER(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "CHARACTER VARYING(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "CHARACTER VARYING(16)";
      } else {
        dataType = "CHARACTER VARYING(8)";
      }
      return true;
    } else if (job_type == JobTypes.SNOWFLAKE) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "REAL";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        if (length > 38) {length = 38;}
        dataType = "NUMBER(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "CHAR(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "TIME";
      } else {
        dataType = "VARCHAR(8)";
      }
      return true;
    }else if (job_type == JobTypes.YELLOWBRICK) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "boolean";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "boolean";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "smallint";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "integer";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "bigint";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "real";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "double precision";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "numeric(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "char(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "date";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "timestamp";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "time";
      } else {
        dataType = "varchar(8)";
      }
      return true;
    } else if (job_type == JobTypes.POSTGRES) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "REAL";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE PRECISION";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "DOUBLE PRECISION";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "CHAR(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "NCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "NVARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "TIME";
      } else {
        dataType = "VARCHAR(256)";
      }
      return true;
    }
    else if (job_type == JobTypes.CLICKHOUSE) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INT";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "FLOAT";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "DECIMAL(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "Date";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "VARCHAR";
      } else {
        dataType = "VARCHAR";
      }
      return true;
    }
    else if (job_type == JobTypes.FIREBOLT) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "FLOAT";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "VARCHAR";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "VARCHAR";
      } else {
        dataType = "VARCHAR";
      }
      return true;
    }
    else if (job_type == JobTypes.EXASOL) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "BOOLEAN";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "SMALLINT";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "INTEGER";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "BIGINT";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "DOUBLE";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "DECIMAL(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "VARCHAR(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "DATE";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "TIMESTAMP";
      } else if (sqlType == SQLTypes.TIME) {
        // 16 * 4 evaluates to 64, giving "VARCHAR(64)".
        dataType = "VARCHAR(" + 16 * 4 + ")";
      } else {
        dataType = "VARCHAR(256)";
      }
      return true;
    } else if (job_type == JobTypes.SYNAPSE) {
      if (sqlType == SQLTypes.BIT) {
        dataType = "varchar(5)";
      } else if (sqlType == SQLTypes.BOOLEAN) {
        dataType = "varchar(5)";
      } else if (sqlType == SQLTypes.TINYINT || sqlType == SQLTypes.SMALLINT) {
        dataType = "smallint";
      } else if (sqlType == SQLTypes.INTEGER) {
        dataType = "int";
      } else if (sqlType == SQLTypes.BIGINT) {
        dataType = "bigint";
      } else if (sqlType == SQLTypes.REAL) {
        dataType = "real";
      } else if (sqlType == SQLTypes.FLOAT || sqlType == SQLTypes.DOUBLE) {
        dataType = "float";
      } else if (sqlType == SQLTypes.NUMERIC || sqlType == SQLTypes.DECIMAL) {
        dataType = "numeric(" + length + "," + scale + ")";
      } else if (sqlType == SQLTypes.CHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.VARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.REF) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.ROWID) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.NCHAR) {
        dataType = "nchar(" + length + ")";
      } else if (sqlType == SQLTypes.NVARCHAR) {
        dataType = "nvarchar(" + length + ")";
      } else if (sqlType == SQLTypes.LONGNVARCHAR) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.SQLXML) {
        dataType = "varchar(" + length + ")";
      } else if (sqlType == SQLTypes.DATE) {
        dataType = "date";
      } else if (sqlType == SQLTypes.TIMESTAMP) {
        dataType = "datetime";
      } else if (sqlType == SQLTypes.TIME) {
        dataType = "time";
      } else {
        dataType = "varchar(256)";
      }
      return true;
    }
    // A job type that matches none of the branches leaves dataType as it was, apart from the
    // adjustments at the top. Every path returns true, so the result does not show whether a
    // mapping was applied.
    return true;
  }

}
