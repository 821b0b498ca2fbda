/*
 * Finds the driver jar recorded for a named connection: the constructor fills jarFile only when
 * that jar also appears in t_jdbc_database, and isCache reports whether a jar was found.
 */
package org.ixveria.engine.metadata;

import org.ixveria.share.PG;

public class DriverObject {

	public String jarFile = null;
	
	public DriverObject(String connection_name) {
		try {
			// escape quotes so the name cannot break out of the SQL literal
			String safeName = String.valueOf(connection_name).replace("'", "''");
			// Connection and driver names are compared through lower(), so case does not matter;
			// any exception leaves jarFile null and isCache false.
			int count = PG.getQueryValueInt("select count(*) as entry_count from public.t_jdbc j join public.t_jdbc_database d on lower(j.jdbc_driver_jar) = lower(d.driver_name) where lower(j.connection_name)=lower('" + safeName + "')", "entry_count");
			if (count > 0) {
				jarFile = PG.getQueryValueString("select jdbc_driver_jar from t_jdbc where lower(connection_name)=lower('" + safeName + "')", "jdbc_driver_jar");
			}
		}
		catch (Exception x) {
			
		}
	}
	
	public boolean isCache() {
		if (this.jarFile == null) {
			return false;
		}
		else {
			return true;
		}
	}
	
}
