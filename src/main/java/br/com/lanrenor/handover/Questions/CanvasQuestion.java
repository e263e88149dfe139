/*
 * Survey question showing a label and a button that opens CanvasActivity. The answer is not a
 * drawing but the canvas name, sent with the window width and tipo as intent extras.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.CanvasActivity;
import br.com.lanrenor.handover.R;

public class CanvasQuestion extends Question {

    String answer;
    Button button;
    String tipo;

    /**
     * Leaves answer and tipo null, so the button sends null nameCanvas and tipo extras.
     */
    public CanvasQuestion(final Activity context) {
        createCanvasQuestion(context);
    }

    public CanvasQuestion(String _question, String tipo, String nome, final Activity context) {
        createCanvasQuestion(context);
        this.setQuestion(_question);
        // The prefix keeps canvas names apart. For example, nome "7" gives "Canvas-question-7".
        this.answer = "Canvas-question-" + nome;
        this.tipo = tipo;
    }

    private void createCanvasQuestion(final Activity context) {
        question = new TextView(context);
        question.setTextColor(Color.WHITE);
        button = new Button(context);
        button.setText(context.getString(R.string.survey));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Extras are read when the button is clicked, so the current answer and tipo are
                // sent. Width is the decor view's width in pixels at that moment.
                Intent intent = new Intent(context, CanvasActivity.class);
                intent.putExtra("width", context.getWindow().getDecorView().getWidth());
                intent.putExtra("nameCanvas", answer);
                intent.putExtra("tipo", tipo);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public void addToLayout(LinearLayout linearLayout) {
        // The label and then the button are appended after the layout's current last child, in
        // that order.
        question.setEnabled(enable);
        this.setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
        //Aqui eu estou colocando um View no layout
        linearLayout.addView(question, linearLayout.getChildCount());

        button.setEnabled(enable);
        this.setMargins(button, 5, 0, 5, 10, "MATCH_PARENT");
        //Aqui eu estou colocando um View no layout
        linearLayout.addView(button, linearLayout.getChildCount());
    }

    /**
     * Returns the canvas name, which is null when the question was built with the one-argument
     * constructor.
     */
    public String getAnswer() {
        return this.answer;
    }
}
