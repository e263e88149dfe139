/*
 * Base for every survey question. Each subclass must create the question TextView before calling
 * setQuestion, and must build its own answer widget. The enable flag is read only when addToLayout
 * runs, so setEnable must come first to have any effect.
 */
package br.com.lanrenor.handover.Questions;

import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

abstract public class Question {
	TextView question;
	int id;

	boolean enable = true;
	/**
	 * SubjectiveQuestion replaces this default with black.
	 */
	int answerColor = Color.rgb(51, 181, 229);

	Question() {}

	public void setQuestion(String _question) {
		question.setText(_question);
		question.setTextSize(18);
	}

	public abstract void addToLayout(LinearLayout linearLayout);
	/**
	 * Null unless a subclass overrides it.
	 */
	public String getAnswer() {
		return null;
	}

	public boolean isEnable() {
		return enable;
	}

	public void setEnable(boolean enable) {
		this.enable = enable;
	}

	/**
	 * Any string other than "MATCH_PARENT" gives WRAP_CONTENT width; height is always
	 * WRAP_CONTENT, and the margins are in pixels.
	 */
	public static void setMargins (View v, int l, int t, int r, int b, String widthLayout) {
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				widthLayout.equals("MATCH_PARENT") ? LinearLayout.LayoutParams.MATCH_PARENT : LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		p.setMargins(l, t, r, b);
		v.setLayoutParams(p);
	}

	public int getId() {
		return id;
	}

	public void setId(int _id) {
		this.id = _id;
	}

	/**
	 * Always 0 unless a subclass overrides it.
	 */
	public float getNumericValue() {return 0;}
}
