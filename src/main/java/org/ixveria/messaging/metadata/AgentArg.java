/*
 * Holds arguments as lines of the form name,encoded value and converts them to and from one
 * newline-joined text. Values go through Crypt.encodeStr when added and Crypt.decodeStr when read,
 * and the comma sits between the raw name and the encoded value.
 */
package org.ixveria.messaging.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;
import org.ixveria.share.Helper;

public class AgentArg {

	List<String> argListLine = null;
	
	public AgentArg() {
		argListLine = new ArrayList<String>();
		
		//
		// add a blank default arg
		//
		addArg("DEFAULT", "NULL");
	}
	
	/**
	 * Expects text in the form getArgData produces: each newline-separated line is kept unchanged,
	 * so its value part must already be encoded.
	 */
	public AgentArg(String arg_data) {
		argListLine = new ArrayList<String>();
		String[] split = arg_data.split("\n");
		for (String s : split) {
			argListLine.add(s);
		}
	}
	
	public void addArg(String arg, String value) {
		String argVal = value.trim();
		// The value is trimmed first, so a value that is only whitespace is also stored as the
		// text NULL.
		if (Helper.isNullOrEmptyStr(argVal)) {
			argVal = "NULL";
		}
		 
		argListLine.add(arg + "," + Crypt.encodeStr(argVal));
	}
	
	boolean argExists(String arg) {
		for (String s : argListLine) {
			String[] split = s.split(",");
			if (Helper.match(split[0], arg)) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the decoded value of the first line whose name matches, or the text NULL when none
	 * does; split[1] takes only the part before any further comma.
	 */
	public String getArgValue(String arg) {
		for (String s : argListLine) {
			String[] split = s.split(",");
			if (Helper.match(split[0], arg)) {
				return Crypt.decodeStr(split[1]);
			}
		}
		return "NULL";
	}

	public String printArgs() {
		for (String s : argListLine) {
			String[] split = s.split(",");
			System.out.println(split[0] + " = " + Crypt.decodeStr(split[1]));
		}
		return "NULL";
	}

	public List<String> getArgValues(String arg) {
		List<String> list = new ArrayList<String>();
		try {
			for (String s : argListLine) {
				String[] split = s.split(",");
				if (Helper.match(split[0], arg)) {
					list.add(Crypt.decodeStr(split[1]));
				}
			}
		}
		catch (Exception x) {
			x.printStackTrace();
		}
		return list;
	}
	
	public String getArgData() {
		String argData = "";
		for (int i = 0; i < argListLine.size(); i++) {
			if (i == 0) {
				argData = argListLine.get(i);
			}
			else {
				argData = argData + "\n" + argListLine.get(i);
			}
		}
		return argData;
	}

}
