/*
 * Holds one question string and its answer string as public fields.
 */
package com.lorrilio.smartbook.item;

public class FaqItem {
	public String question;
	public String answer;
	
	
	
	public FaqItem(String question, String answer) {
		super();
		
		this.question = question;
		this.answer = answer;
	}
	
	
}
