/*
 * Product line of a survey: a name label, the unit price, an editable quantity starting at 0 and
 * the resulting line value, each amount shown in the default locale's currency. MyWatcher
 * recomputes on every quantity edit and stores quantity times price in total. When a question map
 * and label were supplied, it also sums getNumericValue over the whole map into that label. The
 * map and label are shared by reference among questions, so one edit refreshes the grand total for
 * all of them.
 */
package br.com.lanrenor.handover.Questions;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.lanrenor.handover.R;

import java.text.NumberFormat;
import java.util.HashMap;

public class ProductQuestion extends Question {

    EditText answer;
    TextView labelpreco, labelpreview;
    TextView qtd, preview, precoview;
    MyWatcher watcher;
    /**
     * preco is the unit price; total holds the last computed quantity times preco and starts at 0.
     */
    float preco = 0.0f;
    float total = 0.0f;
    /**
     * Read by createProductQuestion for string resources and by the inner MyWatcher for the
     * grand-total label, so it must be set before either runs.
     */
    Context context;
    TextView allProd;
    /**
     * Questions whose values form the grand total; null makes the watcher skip that total.
     */
    HashMap<Integer, Question> questions;

    /**
     * With price 0 and no map or label, every quantity gives a line value of 0 and no grand total.
     */
    public ProductQuestion(Context context) {
        this.context = context;
        createProductQuestion(context);
    }

    /**
     * Fields are assigned before createProductQuestion because it passes preco, all and _questoes
     * to the watcher and shows preco; calling it first would hand over 0 and two nulls.
     */
    public ProductQuestion(String _question, float _preco, TextView all, HashMap<Integer, Question> _questoes, Context context) {
        this.context = context;
        preco = _preco;
        allProd = all;
        questions = _questoes;
        createProductQuestion(context);
        this.setQuestion("Produto: " + _question);
    }

    /**
     * Formats with the default locale's currency; for example, 2.5 shows as $2.50 under a US
     * locale.
     */
    public void setPrecoview(double p) {
        NumberFormat mNF = NumberFormat.getCurrencyInstance();
        precoview.setText(mNF.format(p));
        precoview.setTextSize(16);
    }

    private void createProductQuestion(Context context) {
        question = new TextView(context);
        preview = new TextView(context);
        precoview = new TextView(context);
        labelpreco = new TextView(context);
        labelpreview = new TextView(context);
        qtd = new TextView(context);


        /*Preco*/

        labelpreco.setText(this.context.getString(R.string.price) + " ");
        labelpreco.setTextSize(16);
        labelpreco.setTextColor(Color.WHITE);


         /*Valor*/
        labelpreview.setText(this.context.getString(R.string.pak_value) + " ");
        labelpreview.setTextSize(16);
        labelpreview.setTextColor(Color.WHITE);

        /*Quantidade*/
        qtd.setText(this.context.getString(R.string.qtd) + " ");
        qtd.setTextSize(16);
        qtd.setTextColor(Color.WHITE);

        /* Preço */
        setPrecoview((preco));

        /* Valor */
        NumberFormat mNF = NumberFormat.getCurrencyInstance();
        preview.setText(mNF.format(0));
        preview.setTextSize(16);

        answer = new EditText(context);
        answer.setText("0");
        // answerColor, inherited from Question, is set to black here for the quantity text.
        answerColor = Color.BLACK;
        answer.setTextColor(answerColor);
        answer.setTextSize(16);
        // Index 1 is the end of the one-character text 0, so this places the cursor after it.
        answer.setSelection(1);
        // The watcher is attached after setText, so the initial 0 triggers no computation and
        // total stays 0 until the first edit.
        watcher = new MyWatcher(answer, preview, preco, allProd, questions);
        answer.addTextChangedListener(watcher);
        question.setTextColor(Color.WHITE);
    }

    @Override
    public void addToLayout(LinearLayout linearLayout) {
        question.setEnabled(enable);
        this.setMargins(question, 5, 0, 5, 5, "MATCH_PARENT");
        //Aqui eu estou colocando os View no layout
        linearLayout.addView(question, linearLayout.getChildCount());

        // The cast requires an Activity context on the layout; any other context throws
        // ClassCastException.
        Activity context = (Activity) linearLayout.getContext();
        LinearLayout layoutProduct = new LinearLayout(context);
        layoutProduct.setOrientation(linearLayout.HORIZONTAL);

        labelpreco.setEnabled(enable);
        labelpreco.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutProduct.addView(labelpreco);

        precoview.setEnabled(enable);
        precoview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        precoview.setTextColor(Color.BLACK);
        // Above API 22 the edit_text drawable is used as background, while older versions get
        // plain white.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            precoview.setBackground(context.getDrawable(R.drawable.edit_text));
        } else {
            precoview.setBackgroundColor(Color.WHITE);
        }
        layoutProduct.addView(precoview);

        qtd.setEnabled(enable);
        qtd.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutProduct.addView(qtd);

        answer.setEnabled(enable);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            answer.setBackground(context.getDrawable(R.drawable.edit_text));
        } else {
            answer.setBackgroundColor(Color.WHITE);
        }
        this.setMargins(answer, 0, 0, 0, 10, "MATCH_PARENT");

        layoutProduct.addView(answer);

        LinearLayout layoutPreview = new LinearLayout(context);
        layoutProduct.setOrientation(linearLayout.HORIZONTAL);

        labelpreview.setEnabled(enable);
        labelpreview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        layoutPreview.addView(labelpreview);

        preview.setEnabled(enable);
        preview.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        preview.setTextColor(Color.BLACK);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            preview.setBackground(context.getDrawable(R.drawable.edit_text));
        } else {
            preview.setBackgroundColor(Color.WHITE);
        }
        layoutPreview.addView(preview);

        // The product row and then the value row go after the label already appended.
        linearLayout.addView(layoutProduct, linearLayout.getChildCount());
        linearLayout.addView(layoutPreview, linearLayout.getChildCount());

    }

    public String getAnswer() {
        return answer.getText().toString();
    }

    /**
     * Changed only by MyWatcher, so it stays 0 until the quantity is edited.
     */
    public float getNumericValue() {
        return this.total;
    }

    /**
     * An inner class, so it can write the outer total and use the outer context.
     */
    public class MyWatcher implements TextWatcher {
        private EditText mEditText;
        private NumberFormat mNF = NumberFormat.getCurrencyInstance();
        private TextView preview;
        private float preco;
        TextView allProd;
        HashMap<Integer, Question> questions;

        public MyWatcher(EditText editText, TextView preview, float preco, TextView tAll, HashMap<Integer, Question> _questoes) {
            this.mEditText = editText;
            this.preview = preview;
            this.preco = preco;
            this.allProd = tAll;
            questions = _questoes;
        }

        /**
         * Both the before and after hooks are empty, so every recomputation happens in
         * onTextChanged.
         */
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        /**
         * For example, preco 2.5 and text 4 give quantidade 4, result 10.0 and total 10.0, and
         * preview shows $10.00 under a US locale. Text such as 4.5, abc or a value beyond int
         * range makes parseInt throw and goes to the catch.
         */
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                if (!s.toString().isEmpty()) {
                    float quantidade = Integer.parseInt(s.toString());
                    float result = quantidade * preco;
                    total = result;
                    String resultText = mNF.format(result);
                    float full = 0.0f;
                    // Adds up getNumericValue over every question in the map to produce the
                    // overall value. A question made without the map and label has none.
                    if (questions != null) {
                        // If this question is in the map, its new total is already set, so the sum
                        // includes it.
                        for (Question ques : questions.values()) {
                            full += ques.getNumericValue();
                        }
                        allProd.setText(context.getString(R.string.full_value) + " " + mNF.format(full));
                    }
                    preview.setText(resultText);
                    preview.setTextSize(16);
                } else {
                    // The recursive call below ends after one level, since 0 is neither empty nor
                    // invalid.
                    preview.setText(mNF.format(0));
                    preview.setTextSize(16);
                    // An empty quantity counts as 0, so this line leaves the overall total.
                    onTextChanged("0", start, before, count);
                }
            } catch (Exception ex) {
                // Invalid quantity: clear the field without re-triggering this watcher
                // Removing the listener first stops setText from calling this method again.
                mEditText.removeTextChangedListener(this);
                mEditText.setText("");
                mEditText.addTextChangedListener(this);

                // Index 0 is the only valid cursor position in the now empty text.
                mEditText.setSelection(0);
                preview.setText(mNF.format(0));
                // The cleared quantity counts as 0 too.
                onTextChanged("0", start, before, count);
            }
        }


        public void afterTextChanged(Editable s) {
        }
    }
}
