package org.ixveria.messaging.metadata;

import org.ixveria.share.Crypt;

/**
 * One routine of a platform: name, call template, signature, output type, two descriptions and a
 * documentation address.
 */
public class FunctionData {

	String name;
	String template;
	String signature;
	String output;
	String desc1;
	String desc2;
	String url;

	public FunctionData(String name, String template, String signature, String output, String desc1, String desc2, String url) {
		this.name = name;
		this.template = template;
		this.signature = signature;
		this.output = output;
		this.desc1 = desc1;
		this.desc2 = desc2;
		this.url = url;
	}

	/**
	 * The seven fields, each encoded with Crypt.encodeStr, joined with commas.
	 */
	public String getRow64() {
		return Crypt.encodeStr(name) + "," + Crypt.encodeStr(template) + "," + Crypt.encodeStr(signature) + ","
				+ Crypt.encodeStr(output) + "," + Crypt.encodeStr(desc1) + "," + Crypt.encodeStr(desc2) + ","
				+ Crypt.encodeStr(url);
	}
}
