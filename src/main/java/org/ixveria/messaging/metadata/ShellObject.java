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
	private int tempCounter1= 0;
	public int maxOutputLength =100000;
	public ShellObject(){
		this.outputList = new ArrayList<String>();
		this.errorList = new ArrayList<String>();
		this.tempCounter1 =0;
		this.exitStatus = 0;
	}

	public ShellObject(int output_length){
		this.maxOutputLength = output_length;
		this.outputList = new ArrayList<String>();
		this.errorList = new ArrayList<String>();
		this.tempCounter1 =0;
		this.exitStatus = 0;
	}

	public void addOutput(String output){
		if (this.outputList.size()<this.maxOutputLength){
			this.outputList.add(output.replace("\n", ""));
		}
	}

	public void addError(String error_output){
		if (this.errorList.size()<this.maxOutputLength){
			this.errorList.add( error_output);
		}
	}

	public boolean isNormal(String normalString){
		this.tempCounter1=0;
		while(this.tempCounter1 < this.outputList.size()){
			if (this.outputList.get(tempCounter1).toLowerCase().contains(normalString.toLowerCase())){
				return true;
			}
			this.tempCounter1++;
		}
		this.tempCounter1 =0;
		while(this.tempCounter1 < this.errorList.size()){
			if (this.errorList.get(tempCounter1).toLowerCase().contains(normalString.toLowerCase())){
				return true;
			}
			this.tempCounter1++;
		}
		return false;
	}

	public boolean isAbNormal(String abnormalString){
		this.tempCounter1=0;
		while(this.tempCounter1 < this.outputList.size()){
			if (this.outputList.get(tempCounter1).toLowerCase().contains(abnormalString.toLowerCase())){
				return true;
			}
			this.tempCounter1++;
		}
		this.tempCounter1 =0;
		while(this.tempCounter1 < this.errorList.size()){
			if (this.errorList.get(tempCounter1).toLowerCase().contains(abnormalString.toLowerCase())){
				return true;
			}
			this.tempCounter1++;
		}
		return false;
	}

	public String[] getOutputArray(){
		this.outputArray = new String[this.outputList.size()];
		this.tempCounter1=0;
		while(this.tempCounter1 < this.outputList.size()){
			this.outputArray[tempCounter1] = this.outputList.get(tempCounter1);
			this.tempCounter1++;
		}
		return outputArray;
	}

	public String[] getErrorArray(){
		this.errorArray = new String[this.errorList.size()];
		this.tempCounter1=0;
		while(this.tempCounter1 < this.errorList.size()){
			this.errorArray[tempCounter1] = this.errorList.get(tempCounter1);
			this.tempCounter1++;
		}
		return errorArray;
	}

	public void printOutput(){
		System.out.println("Printing Shell Output");
		this.tempCounter1=0;
		while(this.tempCounter1 < this.outputList.size()){
			System.out.println(this.outputList.get(tempCounter1));
			this.tempCounter1++;
		}

	}


	public void printError(){
		System.out.println("Printing Shell Error");
		this.tempCounter1=0;
		while(this.tempCounter1 < this.errorList.size()){
			System.out.println(this.errorList.get(tempCounter1));
			this.tempCounter1++;
		}
	}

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

	public String getConsoleOutputAsString64(){
		return Crypt.encodeStr(this.getConsoleOutputAsString());
	}

	public String getConsoleErrorAsString64(){
		return Crypt.encodeStr(this.getConsoleErrorAsString());
	}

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
