/*
 * Holds one command result: stdout lines, stderr entries and the exit status, with helpers to
 * search, copy, print, join and encode them. Each list is capped at maxOutputLength entries, and
 * adds beyond that are dropped silently. The scanning methods reuse the lineIndex field as their
 * loop counter and reset it on entry, so it carries no meaning between calls.
 */
package org.ixveria.messaging.metadata;

import java.util.ArrayList;
import java.util.List;

import org.ixveria.share.Crypt;

public class ShellObject {
	public List<String> outputList = null;
	public List<String> errorList = null;
	public int exitStatus = 0;
	private String[] errorArray;
	private String[] outputArray;
	private int lineIndex= 0;
	/**
	 * Counts list entries, not characters; the int constructor replaces the default.
	 */
	public int maxOutputLength =100000;
	public ShellObject(){
		this.outputList = new ArrayList<String>();
		this.errorList = new ArrayList<String>();
		this.lineIndex =0;
		this.exitStatus = 0;
	}

	public ShellObject(int output_length){
		this.maxOutputLength = output_length;
		this.outputList = new ArrayList<String>();
		this.errorList = new ArrayList<String>();
		this.lineIndex =0;
		this.exitStatus = 0;
	}

	public void addOutput(String output){
		if (this.outputList.size()<this.maxOutputLength){
			// Embedded newlines are removed so each entry is one line; a carriage return from CRLF
			// output stays at the end of the line.
			this.outputList.add(output.replace("\n", ""));
		}
	}

	public void addError(String error_output){
		if (this.errorList.size()<this.maxOutputLength){
			this.errorList.add( error_output);
		}
	}

	/**
	 * Case-insensitive substring search over stdout lines first, then stderr entries; isAbNormal
	 * uses the same logic. An empty search string matches as soon as any entry exists.
	 */
	public boolean isNormal(String normalString){
		this.lineIndex=0;
		while(this.lineIndex < this.outputList.size()){
			if (this.outputList.get(lineIndex).toLowerCase().contains(normalString.toLowerCase())){
				return true;
			}
			this.lineIndex++;
		}
		this.lineIndex =0;
		while(this.lineIndex < this.errorList.size()){
			if (this.errorList.get(lineIndex).toLowerCase().contains(normalString.toLowerCase())){
				return true;
			}
			this.lineIndex++;
		}
		return false;
	}

	public boolean isAbNormal(String abnormalString){
		this.lineIndex=0;
		while(this.lineIndex < this.outputList.size()){
			if (this.outputList.get(lineIndex).toLowerCase().contains(abnormalString.toLowerCase())){
				return true;
			}
			this.lineIndex++;
		}
		this.lineIndex =0;
		while(this.lineIndex < this.errorList.size()){
			if (this.errorList.get(lineIndex).toLowerCase().contains(abnormalString.toLowerCase())){
				return true;
			}
			this.lineIndex++;
		}
		return false;
	}

	public String[] getOutputArray(){
		// Builds a new array on each call from the current list, so later adds do not appear in an
		// array already returned.
		this.outputArray = new String[this.outputList.size()];
		this.lineIndex=0;
		while(this.lineIndex < this.outputList.size()){
			this.outputArray[lineIndex] = this.outputList.get(lineIndex);
			this.lineIndex++;
		}
		return outputArray;
	}

	public String[] getErrorArray(){
		this.errorArray = new String[this.errorList.size()];
		this.lineIndex=0;
		while(this.lineIndex < this.errorList.size()){
			this.errorArray[lineIndex] = this.errorList.get(lineIndex);
			this.lineIndex++;
		}
		return errorArray;
	}

	public void printOutput(){
		System.out.println("Printing Shell Output");
		this.lineIndex=0;
		while(this.lineIndex < this.outputList.size()){
			System.out.println(this.outputList.get(lineIndex));
			this.lineIndex++;
		}

	}


	public void printError(){
		System.out.println("Printing Shell Error");
		this.lineIndex=0;
		while(this.lineIndex < this.errorList.size()){
			System.out.println(this.errorList.get(lineIndex));
			this.lineIndex++;
		}
	}

	/**
	 * Joins non-blank entries with "\n" and skips empty or whitespace-only lines. The
	 * lineCounter>0 test comes before the ==0 test so the first kept line is not appended twice.
	 * Example: ["a", " ", "b"] gives "a\nb", and all-blank input gives "".
	 */
	public String getConsoleOutputAsString(){
		String stringOutput ="";
		int lineCounter = 0;
		for (int i=0; i< this.outputList.size(); i++){
			if (this.outputList.get(i).trim().length()>0) { 
				if (lineCounter>0) {
					stringOutput= stringOutput+"\n"+this.outputList.get(i);
					lineCounter++;
				}
				if (lineCounter==0) {
					stringOutput= this.outputList.get(i);
					lineCounter++;
				}
			}
			
		}
		return stringOutput;
	}

	public String getConsoleErrorAsString(){
		String stringError ="";
		int lineCounter = 0;
		
		for (int i=0; i< this.errorList.size(); i++){
			if (this.errorList.get(i).trim().length()>0) { 
				if (lineCounter>0) {
					stringError= stringError+"\n"+this.errorList.get(i);
					lineCounter++;
				}
				if (lineCounter==0) {
					stringError= this.errorList.get(i);
					lineCounter++;
				}
			}

		}
		return stringError;
	}


	/**
	 * Same join as above, then cut to the first size characters when longer.
	 */
	public String getConsoleOutputAsString(int size){
		String stringOutput ="";
		int lineCounter = 0;
		for (int i=0; i< this.outputList.size(); i++){
			if (this.outputList.get(i).trim().length()>0) { 
				if (lineCounter>0) {
					stringOutput= stringOutput+"\n"+this.outputList.get(i);
					lineCounter++;
				}
				if (lineCounter==0) {
					stringOutput= this.outputList.get(i);
					lineCounter++;
				}
			}
			
		}
		if (stringOutput.length()>size){
			return stringOutput.substring(0, size);
		}
		return stringOutput;
	}

	public String getConsoleErrorAsString(int size){
		String stringError ="";
		int lineCounter = 0;
		
		for (int i=0; i< this.errorList.size(); i++){
			if (this.errorList.get(i).trim().length()>0) { 
				if (lineCounter>0) {
					stringError= stringError+"\n"+this.errorList.get(i);
					lineCounter++;
				}
				if (lineCounter==0) {
					stringError= this.errorList.get(i);
					lineCounter++;
				}
			}

		}
		if (stringError.length()>size){
			return stringError.substring(0, size);
		}
		return stringError;
	}

	/**
	 * Passes the joined, non-blank stdout lines to Crypt.encodeStr.
	 */
	public String getConsoleOutputAsString64(){
		return Crypt.encodeStr(this.getConsoleOutputAsString());
	}

	public String getConsoleErrorAsString64(){
		return Crypt.encodeStr(this.getConsoleErrorAsString());
	}

	/**
	 * Returns the first space-separated token of the first stdout line, or of the first stderr
	 * entry only when stdout is empty. It returns null when that entry is blank or both lists are
	 * empty. Example: "  total 12" gives "total".
	 */
	public String getFirstWord(){
		if (this.outputList.size()>0){
			String[] split = outputList.get(0).trim().split(" ");
			for(String s: split) {
				if (s.trim().length()>0){
					return s.trim();
				}
			}
		}else if (this.errorList.size()>0){
			String[] split = errorList.get(0).trim().split(" ");
			for(String s: split) {
				if (s.trim().length()>0){
					return s.trim();
				}
			}						
		}
		return null;
	}
}
