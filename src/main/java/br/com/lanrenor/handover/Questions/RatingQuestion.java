/*
 * A question answered with a star rating bar, whose rating is returned as text.
 */
package br.com.lanrenor.handover.Questions;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingQuestion extends Question {
	RatingBar answer;
	/**
	 * Leaves the question text empty and keeps the RatingBar's own star and step settings.
	 */
	public RatingQuestion(Context context) {
		question = new TextView(context);
		answer = new RatingBar(context);
	}
	
	public RatingQuestion(String _question, Context context) {
		question = new TextView(context);
		answer = new RatingBar(context);
		answer.setNumStars(5);
		// With 5 stars and a step of 0.5, a rating can take eleven values from 0 to 5; getAnswer
		// turns 3.5 into "3.5".
		answer.setStepSize((float) .5);
		setQuestion(_question);
		question.setTextColor(Color.WHITE);
	}

	@Override
	public void addToLayout(LinearLayout linearLayout) {
		question.setEnabled(enable);
		setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
		linearLayout.addView(question, linearLayout.getChildCount());

		answer.setEnabled(enable);
		// WRAP_CONTENT keeps the bar only as wide as its stars.
		setMargins(answer, 5, 0, 5, 30, "WRAP_CONTENT");
		linearLayout.addView(answer, linearLayout.getChildCount());
	}

	@Override
	public String getAnswer() {
		return String.valueOf(answer.getRating());
	}
}
