package br.com.lanrenor.handover;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.Questions.BarCodeQuestion;
import br.com.lanrenor.handover.Questions.CanvasQuestion;
import br.com.lanrenor.handover.Questions.CsatQuestion;
import br.com.lanrenor.handover.Questions.ObjectiveQuestion;
import br.com.lanrenor.handover.Questions.PhotoQuestion;
import br.com.lanrenor.handover.Questions.ProductQuestion;
import br.com.lanrenor.handover.Questions.QrCodeQuestion;
import br.com.lanrenor.handover.Questions.Question;
import br.com.lanrenor.handover.Questions.RatingQuestion;
import br.com.lanrenor.handover.Questions.SaleQuestion;
import br.com.lanrenor.handover.Questions.SignatureQuestion;
import br.com.lanrenor.handover.Questions.SubjectiveQuestion;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;
import br.com.lanrenor.handover.bean.survey.OpcaoResposta;
import br.com.lanrenor.handover.bean.survey.Pergunta;
import br.com.lanrenor.handover.util.Produto;

import com.google.gson.Gson;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import java.util.HashMap;

/**
 * Fills in one form (extra "form") for one visit (extra "visita"): one question per Pergunta,
 * chosen by the id of its TipoPergunta. "Enviar" stores the answers as an unsynced
 * FormularioAplicado, which SynchronizeDatabase sends later, and returns RESULT_OK.
 */
public class Survey extends ActionBarActivity {

    LinearLayout layoutSurvey;
    TextView txtValorTotal;
    Button btnEnviar;
    Visita visita;
    Formulario form;
    /**
     * Keyed by question id. ProductQuestion adds up getNumericValue over all of them for the total.
     */
    HashMap<Integer, Question> questoes = new HashMap<>();
    /**
     * The barcode or QR code question whose scan is running.
     */
    Question scanQuestion;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.survey);

        visita = (Visita) getIntent().getSerializableExtra("visita");
        form = (Formulario) getIntent().getSerializableExtra("form");

        layoutSurvey = (LinearLayout) findViewById(R.id.linearLayoutSurvey);
        txtValorTotal = (TextView) findViewById(R.id.txtValorTotal);
        btnEnviar = (Button) findViewById(R.id.btnEnviarSurvey);

        for (Pergunta p : form.getPerguntas()) {
            Question question = createQuestion(p);
            if (question != null) {
                question.setId(p.getId());
                question.addToLayout(layoutSurvey);
                questoes.put(p.getId(), question);
            }
        }

        btnEnviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enviar();
            }
        });
    }

    /**
     * Type ids as the server numbers them: 1 subjective, 2 objective, 3 rating, 4 csat, 5 product,
     * 6 sale, 7 photo, 8 signature, 9 canvas, 10 QR code, 11 barcode. Other ids give no question.
     */
    Question createQuestion(Pergunta p) {
        // Photo, signature and canvas files are named after the visit and the question, e.g.
        // "Foto-question-12-7", and that name is the answer.
        String nome = visita.getId() + "-" + p.getId();
        switch (p.getTipo().getId()) {
            case 1:
                return new SubjectiveQuestion(p.getEnunciado(), this);
            case 2:
                ObjectiveQuestion objectiveQuestion = new ObjectiveQuestion(p.getEnunciado(), this);
                if (p.getOpcoes() != null)
                    for (OpcaoResposta opcao : p.getOpcoes()) {
                        objectiveQuestion.addAnswerOption(opcao.getDescricao());
                    }
                return objectiveQuestion;
            case 3:
                return new RatingQuestion(p.getEnunciado(), this);
            case 4:
                return new CsatQuestion(p.getEnunciado(), this);
            case 5:
                return new ProductQuestion(p.getEnunciado(), p.getPreco(), txtValorTotal, questoes, this);
            case 6:
                return new SaleQuestion(this);
            case 7:
                return new PhotoQuestion(p.getEnunciado(), nome, this);
            case 8:
                return new SignatureQuestion(p.getEnunciado(), nome, this);
            case 9:
                // The question carries no vehicle kind; "CR" is the car drawing, CanvasActivity's
                // default.
                return new CanvasQuestion(p.getEnunciado(), "CR", nome, this);
            case 10:
                return new QrCodeQuestion(p.getEnunciado(), this);
            case 11:
                return new BarCodeQuestion(p.getEnunciado(), this);
        }
        return null;
    }

    public void setScanQuestion(Question question) {
        scanQuestion = question;
    }

    /**
     * Stores one answer per question, the products of a sale as JSON. A required question without
     * an answer only shows a toast and nothing is stored.
     */
    void enviar() {
        FormularioAplicado formularioAplicado = FormularioAplicado.newInstance(form, visita);
        Gson gson = new Gson();

        for (Pergunta p : form.getPerguntas()) {
            Question question = questoes.get(p.getId());
            if (question == null)
                continue;
            String resposta = (question instanceof SaleQuestion)
                    ? gson.toJson(((SaleQuestion) question).getAnswerList()) : question.getAnswer();
            if (Boolean.TRUE.equals(p.getObrigatorio()) && (resposta == null || resposta.equals(""))) {
                Toast.makeText(getApplicationContext(), "Responda: " + p.getEnunciado(),
                        Toast.LENGTH_LONG).show();
                return;
            }
            formularioAplicado.setResposta(p.getId(), resposta);
        }

        // Unsynced, so SynchronizeDatabase sends it; its row for this visit ("atividade") also
        // marks the form as applied in VisitaSurveyActivity.
        formularioAplicado.setSynced(false);
        ORMDBHelper.getHelper(getApplicationContext()).getFormularioAplicadoDao().create(formularioAplicado);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The scanner answers with its own request code; anything else is a product from
        // ListProductActivity, returned as JSON with the id of its SaleQuestion.
        IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (scanResult != null) {
            if (scanResult.getContents() != null) {
                if (scanQuestion instanceof BarCodeQuestion)
                    ((BarCodeQuestion) scanQuestion).setAnswer(scanResult.getContents());
                else if (scanQuestion instanceof QrCodeQuestion)
                    ((QrCodeQuestion) scanQuestion).setAnswer(scanResult.getContents());
            }
        } else if (resultCode == Activity.RESULT_OK) {
            Produto produto = new Gson().fromJson(data.getStringExtra("produto"), Produto.class);
            Question question = questoes.get((int) data.getLongExtra("idQuestion", 0));
            if (question instanceof SaleQuestion)
                ((SaleQuestion) question).addAnswer(produto);
        }
    }
}
