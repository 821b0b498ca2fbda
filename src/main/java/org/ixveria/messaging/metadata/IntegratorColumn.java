/*
 * Holds one column's name, type code, display size, precision and scale; dump joins them with | in
 * that order, for example id|4|10|10|0.
 */
package org.ixveria.messaging.metadata;

public class IntegratorColumn {

	String columnName;
	int columnType;
	int columnDisplaySize;
	int columnPrecision;
	int columnScale;
	
	public IntegratorColumn(String column_name, int column_type, int column_display_size, int column_precision, int column_scale) {
		this.columnName = column_name;
		this.columnType = column_type;
		this.columnDisplaySize = column_display_size;
		this.columnPrecision = column_precision;
		this.columnScale = column_scale;
	}
	
	public String dump() {
		return this.columnName + "|" + this.columnType + "|" + this.columnDisplaySize + "|" + this.columnPrecision + "|" + this.columnScale;
	}

}
