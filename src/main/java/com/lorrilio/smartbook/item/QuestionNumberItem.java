/*
 * Pairs a question number with a question string and an answer string, all set once by the
 * constructor.
 */
package com.lorrilio.smartbook.item;

public class QuestionNumberItem {
	
	public int question_number;
	
	
	public String question;
	public String answer;
	
	
	
	public QuestionNumberItem(int question_number,String question, String answer) {
		super();
		this.question_number = question_number;
		
		
		this.question = question;
		this.answer = answer;
	}
	
	
}
