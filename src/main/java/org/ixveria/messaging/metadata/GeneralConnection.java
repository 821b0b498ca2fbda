/*
 * Base for connection objects built from a stored parameter set. The name constructor reads the
 * type and parameters from t_connection_general and parses the parameters into an AgentArg; the
 * other constructor reparses an existing AgentArg's data. connect refuses when construction failed
 * or no argument lines exist, then defers to connectChild, which subclasses override; disconnect
 * likewise calls disconnectChild.
 */
package org.ixveria.messaging.metadata;

import org.ixveria.share.Helper;
import org.ixveria.share.JdbcConnection;
import org.ixveria.share.PG;

public class GeneralConnection {
	
	//DATA
	public String connection_type_name = "";
	public String connection_name = "";
	public String connection_parameters = "";
	public AgentArg arg = null;
	public boolean hasError = false;
	
	//OBJECT INIT
	public GeneralConnection(String connection_nm) {
		JdbcConnection jc = null;
		try {
			// escape quotes so the name cannot break out of the SQL literal
			String safeName = String.valueOf(connection_nm).replace("'", "''");
			// The JdbcConnection goes to Helper.unlock in finally, even when a query throws.
			jc = PG.jdbcConnectionManager.getJdbcConnection("ABC");
			connection_type_name = jc.getQueryTuple("select connection_type_name from t_connection_general where upper(trim(connection_name)) like upper(trim('" + safeName + "'))");
			connection_parameters = jc.getQueryTuple("select connection_parameters from t_connection_general where upper(trim(connection_name)) like upper(trim('" + safeName + "'))");
			arg = new AgentArg(connection_parameters);
			hasError = false;
		}
		catch (Exception x) {
			x.printStackTrace();
			hasError = true;
		}
		finally {
			Helper.unlock(jc);
		}
	}
	
	public GeneralConnection(AgentArg agent_arg) {
		try {
			// Copies through getArgData, so later changes to agent_arg's list do not reach this
			// object.
			arg = new AgentArg(agent_arg.getArgData()); 
			hasError = false;
		}
		catch (Exception x) {
			x.printStackTrace();
			hasError = true;
		}
	}
	
	//INIT METHODS
	public boolean connect() {
		try {
			if (hasError == true) {
				return false;
			}
			if (arg == null) {
				return false;
			}
			if (arg.argListLine.size() == 0) {
				return false;
			}
			return connectChild();
		}
		catch (Exception x) {
			x.printStackTrace();
			return false;
		}
	}
	
	public boolean connectChild() {
		return true;
	}
	
	public void disconnect() {
		disconnectChild();
	}
	public boolean disconnectChild() {
		return true;
	}	
}
