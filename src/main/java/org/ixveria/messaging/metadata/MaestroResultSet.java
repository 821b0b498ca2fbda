/*
 * Stores query results as a list of comma-joined encoded rows, with the header at index 0, and
 * walks them with a cursor much like a JDBC ResultSet. Rows come from a ResultSet, a list or an
 * array. next moves the position from the header to each data row in turn, and getString decodes
 * one field of the current row, by index or by header name.
 */
package org.ixveria.messaging.metadata;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

/**
 * A consistent return object type for maestro DB interfaces.
 * 
 * Each row is kept as one line of encoded column values separated by commas;
 * the first row holds the column names.
 */
public class MaestroResultSet {

	List<String> rowData64 = null;
	/**
	 * Index into rowData64; 0 is the header row, so the first next() moves to the first data row.
	 */
	int resultSetPosition = 0;
	String splitChar = ",";
	
	void resetCursor() {
		resultSetPosition = 0;
	}
	
	public boolean next() {
		try {
			// With a header and two rows (size 3), next succeeds at positions 0 and 1 and returns
			// false at 2; a null list throws into the catch and also yields false.
			if (resultSetPosition >= (rowData64.size() - 1)) {
				return false;
			}
			resultSetPosition = resultSetPosition + 1;
		}
		catch (Exception x) {
			return false;
		}
		return true;
	}
	
	public int getRowCount() {
		if (rowData64 == null) return 0;
		// Counts the header too, so one header plus two data rows gives 3.
		return rowData64.size();
	}

	String[] splitRecord(String record) {
		return record.split(splitChar);
	}
	
	/**
	 * Keeps the given list object itself, so later changes by the caller show up here.
	 */
	public MaestroResultSet(List<String> resultset_list64) {
		rowData64 = resultset_list64;
	}

	public MaestroResultSet(String[] resultset_list64) {
		rowData64 = new ArrayList<String>();
		try {
			for (int i = 0; i < resultset_list64.length; i++) {
				rowData64.add(resultset_list64[i]);
			}
		}
		catch (Exception x) {}
	}
	
	/**
	 * An SQLException while reading is passed on to the caller, so no partial list is taken as complete.
	 */
	public MaestroResultSet(ResultSet rs) throws SQLException {
		try {
			rowData64 = new ArrayList<String>();

			ResultSetMetaData rsmd = rs.getMetaData();
			int columnCount = rsmd.getColumnCount();
			String rowLine = "";

			//add the header row
			for (int i = 0; i < columnCount; i++) {
				if (i == 0) {
					rowLine = Crypt.encodeStr(rsmd.getColumnName(i + 1));
				}
				else {
					rowLine = rowLine + splitChar + Crypt.encodeStr(rsmd.getColumnName(i + 1));
				}
			}
			rowData64.add(rowLine);

			// add the data rows
			while (rs.next()) {
				rowLine = "";
				for (int i = 0; i < columnCount; i++) {
					String tVal = rs.getString(i + 1);
					// SQL NULL becomes the literal text NULL, so it cannot be told apart from a
					// stored string NULL.
					if (rs.wasNull()) {
						tVal = "NULL";
					}
					if (i == 0) {
						rowLine = Crypt.encodeStr(tVal);
					}
					else {
						rowLine = rowLine + splitChar + Crypt.encodeStr(tVal);
					}
				}
				rowData64.add(rowLine);
			}
		}
		catch (SQLException e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	public List<String> getMaestroResultSet() throws Exception {
		if (rowData64 == null) {
			throw new Exception("Result is NULL");
		}
		
		if (rowData64.size() == 0) {
			throw new Exception("Result is NULL");
		}
		return rowData64;
	}

	public String getString(int columnIndex) throws Exception {
		try {
			return Crypt.decodeStr(rowData64.get(resultSetPosition).split(this.splitChar)[columnIndex]);
		}
		catch (Exception x) {
			throw x;
		}
	}

	public String getString(String columnName) throws Exception {
		try {
			// An unknown name gives index -1, which throws ArrayIndexOutOfBoundsException to the
			// caller.
			return Crypt.decodeStr(rowData64.get(resultSetPosition).split(this.splitChar)[getColumnIndex(columnName)]);
		}
		catch (Exception x) {
			throw x;
		}
	}

	int getColumnIndex(String columnName) throws Exception {
		String[] split = splitRecord(rowData64.get(0));
		for (int i = 0; i < split.length; i++) {
			if (Helper.match(columnName, Crypt.decodeStr(split[i]))) {
				return i;
			}
		}
		return -1;
	}

	public int getColumnCount() throws Exception {
		try {
			// Counts the header fields and throws when the list is empty.
			return rowData64.get(0).split(this.splitChar).length;
		}
		catch (Exception x) {
			throw x;
		}
	}
	
	public void printRow(String[] splitted) {
		for (int i = 0; i < splitted.length; i++) {
			if (i == 0) {
				System.out.print(Crypt.decodeStr(splitted[i]));
			}
			else {
				System.out.print("|" + Crypt.decodeStr(splitted[i]));
			}
		}
		System.out.print("\r\n");
	}

	public void print() {
		try {
			for (String s : rowData64) {
				printRow(splitRecord(s));
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
	}
}
