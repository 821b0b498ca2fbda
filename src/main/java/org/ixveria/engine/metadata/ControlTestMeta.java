/*
 * Copies one control_test row out of a JDBC ResultSet by column label. It then renders the row as
 * comma-joined Base64 values, which cannot clash with the separators because the Base64 alphabet
 * has no comma.
 */
package org.ixveria.engine.metadata;

import java.sql.ResultSet;

import org.ixveria.share.Crypt;

/**
 * One row of control_test.
 */
public class ControlTestMeta {

	/**
	 * Stays false when any read throws. Fields read before the failure keep their values and later
	 * ones keep their defaults, so callers must check this flag first.
	 */
	public boolean isInitialized = false;
	public long controlTestId;
	public String controlTestName;
	public String controlTestDesc;
	public String controlTestTypeCode;
	public double controlTestTolerance;
	public String expectedValueQuery;
	public String actualValueQuery;
	public String updatedBy;
	public String expectedQueryConnection;
	public String actualQueryConnection;

	/**
	 * Reads only the current row, so the caller must already have moved rs onto a row with next().
	 * A missing column label throws and is caught here.
	 */
	public ControlTestMeta(ResultSet rs) {
		try {
			// getLong and getDouble return 0 for SQL NULL, so a null id or tolerance looks like
			// zero.
			controlTestId = rs.getLong("control_test_id");
			controlTestName = rs.getString("control_test_nm");
			controlTestDesc = rs.getString("control_test_desc");
			controlTestTypeCode = rs.getString("control_test_type_cd");
			controlTestTolerance = rs.getDouble("control_test_tolerance");
			expectedValueQuery = rs.getString("expected_value_query");
			actualValueQuery = rs.getString("actual_value_query");
			updatedBy = rs.getString("upd_by_user");
			expectedQueryConnection = rs.getString("expected_query_connection");
			actualQueryConnection = rs.getString("actual_query_connection");
			isInitialized = true;
		} catch (Exception e) {
			e.printStackTrace();
			isInitialized = false;
		}
	}

	/**
	 * The columns in control_test order, each encoded with Crypt.encodeStr, joined with commas.
	 */
	public String getControlTestData64() {
		// Numbers are encoded through their decimal text, so a tolerance of 0.5 becomes "0.5"
		// before encoding. Null strings encode to "", so after decoding they read as empty.
		return Crypt.encodeStr("" + controlTestId) + "," + Crypt.encodeStr(controlTestName) + "," + Crypt.encodeStr(controlTestDesc)
				+ "," + Crypt.encodeStr(controlTestTypeCode) + "," + Crypt.encodeStr("" + controlTestTolerance)
				+ "," + Crypt.encodeStr(expectedValueQuery) + "," + Crypt.encodeStr(actualValueQuery)
				+ "," + Crypt.encodeStr(updatedBy) + "," + Crypt.encodeStr(expectedQueryConnection)
				+ "," + Crypt.encodeStr(actualQueryConnection);
	}
}
