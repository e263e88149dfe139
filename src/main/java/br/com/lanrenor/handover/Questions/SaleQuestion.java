/*
 * A question whose answer is a list of products. The add button opens ListProductActivity with
 * this question's id. Tapping a listed product opens ProductActivity with that product. Both
 * launches use request code 0. Products come back only through addAnswer, which adds them to the
 * list and resizes the list view.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import br.com.lanrenor.handover.ListProductActivity;
import br.com.lanrenor.handover.ProductActivity;
import br.com.lanrenor.handover.R;
import br.com.lanrenor.handover.SaleItemsAdapter;
import br.com.lanrenor.handover.util.Produto;

import java.util.ArrayList;
import java.util.List;

public class SaleQuestion extends Question {
	Button addSale = null;
	ListView answers = null;
	SaleItemsAdapter answersAdapter = null;
	Activity activity;

	/**
	 * The adapter shares this list, so every change to it must be followed by
	 * notifyDataSetChanged.
	 */
	List<Produto> answerList;

	public SaleQuestion(final Activity activity) {
		addSale = new Button(activity);
		addSale.setText("Adicionar produto");

		answerList = new ArrayList<>();

		answers = new ListView(activity);
		answers.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		answersAdapter = new SaleItemsAdapter(activity, android.R.layout.simple_list_item_activated_1, answerList);
		answers.setAdapter(answersAdapter);
		answers.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent,
									final View view, int position, long id) {

				if(position != ListView.INVALID_POSITION){
					Produto produto = answersAdapter.getItem(position);
					Intent intent = new Intent(activity, ProductActivity.class);
					intent.putExtra("produto", produto);
					activity.startActivityForResult(intent, 0);
				}

			}
		});

		// This must be set before buttonEvent, because that click handler reads this field rather
		// than the constructor parameter.
		this.activity = activity;

		buttonEvent();
		addSale.setBackgroundResource(R.drawable.default_button);
	}

	@Override
	public void addToLayout(LinearLayout linearLayout) {
		addSale.setEnabled(enable);
		setMargins(addSale, 5, 0, 5, 5, "MATCH_PARENT");
		linearLayout.addView(addSale, linearLayout.getChildCount());
		// This also gives the list its LayoutParams; addAnswer changes their height, so it must
		// not be called before addToLayout.
		setMargins(answers, 5, 0, 5, 5, "MATCH_PARENT");
		linearLayout.addView(answers, linearLayout.getChildCount());
	}
	
	void buttonEvent() {
		addSale.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(activity, ListProductActivity.class);
				intent.putExtra("idQuestion", getId());
				activity.startActivityForResult(intent, 0);
			}
		});
	}

	public void addAnswer(Produto answer) {
		answerList.add(answer);
		answersAdapter.notifyDataSetChanged();
		// Inside the Survey's ScrollView a ListView shows one row only, so it gets the height of all rows.
		View row = answersAdapter.getView(0, null, answers);
		row.measure(0, 0);
		answers.getLayoutParams().height = answerList.size() * (row.getMeasuredHeight() + answers.getDividerHeight());
		answers.requestLayout();
	}

	public void removeAnswer(Produto answer) {
		// Removes the first entry equal to the product; the list's height is left as it was.
		answerList.remove(answer);
		answersAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<Produto> getAnswerList() {
		return answerList;
	}
}
