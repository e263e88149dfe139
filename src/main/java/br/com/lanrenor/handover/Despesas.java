/*
 * Records one expense for a visit. An expense row with a random id is created in the local
 * database as soon as the screen opens and is then filled in step by step. Picking a motive writes
 * its id into that row, and the photo screen receives the expense, with the row reloaded on
 * return. Registrar copies cost, description and place into the row and posts it to the web
 * service. The Registrar listener is installed only when a stored location exists and passes the
 * age check, and that stored StatusTracker gets a timestamp adjusted by device elapsed time before
 * it is attached to the expense.
 */
package br.com.lanrenor.handover;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.DespesasMotivo;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class Despesas extends AppCompatActivity{

    EditText edtCusto;
    EditText edtDescricao;
    EditText edtLocal;
    Button btnRegistrar;
    LinearLayout layoutCusto, layoutLocal, layoutDescricao;
    Visita cliente;
    /**
     * Starts true, and while it is true Registrar asks about a photo instead of sending. It
     * becomes false once a photo is found on the expense, once either dialog answer is given, or
     * once the photo menu item is used.
     */
    boolean fotoNaoFinalizada = true;
    AlertDialog alerta;
    br.com.lanrenor.handover.bean.Despesas despesas;
    /**
     * Holds the single expense passed to addDespesas; the service takes a list.
     */
    List lista = new ArrayList();
    MonetaryMask maskNum;
    LinearLayout layoutMotivo;
    Spinner spnMotivos;
    String motivo;
    /**
     * Uppercased motive names in DAO iteration order; they back the spinner, and onItemSelected
     * maps a chosen name back to its motive id.
     */
    private List<String> nomesMotivos = new ArrayList();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_despesa);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode (
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        Intent intent = getIntent();
        cliente = (Visita) intent.getSerializableExtra("visita");
        edtCusto = (EditText) findViewById(R.id.edtCusto);
        // The mask keeps edtCusto so it can rewrite the field while typing and later read the raw
        // value when the expense is sent.
        maskNum = new MonetaryMask(edtCusto);
        edtCusto.addTextChangedListener(maskNum);
        edtDescricao = (EditText) findViewById(R.id.edtDescricao);
        edtLocal = (EditText) findViewById(R.id.edtLocal);
        btnRegistrar = (Button) findViewById(R.id.btnRegistrar);
        layoutCusto = (LinearLayout) findViewById(R.id.layoutCusto);
        layoutLocal = (LinearLayout) findViewById(R.id.layoutLocal);
        layoutDescricao = (LinearLayout) findViewById(R.id.layoutDescricao);
        layoutMotivo = (LinearLayout) findViewById(R.id.layoutMotivo);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            layoutCusto.setBackgroundResource(R.drawable.form_stroke);
            layoutLocal.setBackgroundResource(R.drawable.form_stroke);
            layoutDescricao.setBackgroundResource(R.drawable.form_stroke);
        }

        spnMotivos = (Spinner) findViewById(R.id.spnMotivo);

        // Iterates every stored motive to fill nomesMotivos before the adapter is built, so
        // spinner positions follow this iteration order.
        Iterator it = ORMDBHelper.getHelper(getApplicationContext()).getDespesasMotivoDao().iterator();

            while (it.hasNext()) {
                DespesasMotivo despesaMotivo = (DespesasMotivo) it.next();
                nomesMotivos.add(despesaMotivo.getNome().toUpperCase());
            }

        ArrayAdapter<String> arrayAdapter = new StableArrayAdapter<String>(this, android.R.layout.simple_list_item_activated_1, nomesMotivos){
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Cast the list view each item as text view
                TextView item =(TextView) super.getView(position,convertView,parent);

                // Set the item text color
                item.setTextColor(Color.WHITE);

                // Return the altered view item
                return item;
            }
        };

        spnMotivos.setAdapter(arrayAdapter);
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.setMargins(0, 20, 0, 20);
        layoutMotivo.setLayoutParams(param);
        layoutMotivo.setOrientation(LinearLayout.VERTICAL);
        layoutMotivo.setBackgroundResource(R.drawable.form_stroke);

        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
            spnMotivos.setPopupBackgroundResource(R.color.material_blue_grey_950);
        }

        // Final so that both the spinner listener and the Registrar branch below can use the same
        // DAO.
        final RuntimeExceptionDao<br.com.lanrenor.handover.bean.Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();

        spnMotivos.setOnItemSelectedListener (new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View v, int posicao, long id) {

                final RuntimeExceptionDao<DespesasMotivo, Integer> despesasMotivosDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasMotivoDao();
                Integer motivoId;

                motivo = parent.getItemAtPosition(posicao).toString();
                // The position is only a fallback id. Any motive whose uppercased name equals the
                // chosen text overrides it, and if names repeat, the last one iterated wins. For
                // example, choosing "TAXI" at position 2 stores the id of the motive named "taxi"
                // if one exists, else 2.
                motivoId = posicao;
                Iterator it = despesasMotivosDao.iterator();
                    while (it.hasNext()){
                        DespesasMotivo despesaMotivo = (DespesasMotivo) it.next();
                        if(motivo.equals(despesaMotivo.getNome().toUpperCase())) {
                            motivoId = despesaMotivo.getId();
                        }
                    }

                // Each selection is written to the expense row at once, so the chosen motive is
                // stored even if Registrar is never pressed.
                despesas.setIdMotivo(motivoId);
                despesaDao.update(despesas);
                Log.d("DESPESA MOTIVO", despesas.getIdMotivo().toString());
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        despesas = new br.com.lanrenor.handover.bean.Despesas();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        Random rand = new Random();

        // The row is created immediately with a random id; the motive listener, the photo screen
        // and onActivityResult all work on this same row by id.
        despesas.setId(Math.abs(rand.nextInt()));
        despesaDao.create(despesas);

        // Zero when no elapsedTime was stored, and the condition below applies the age limit only
        // when this is positive.
        final long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", 0);

        final long currentTime = SystemClock.elapsedRealtime();

        // If no position is stored yet, or a stored elapsed time exists and more than this many
        // milliseconds have passed since, only the toast is shown. No click listener is set in
        // that case, so Registrar does nothing.
        if (sharedPreferences.getString("statusTracker", "default").equals("default") || trustedElapsedTime > 0 && currentTime - trustedElapsedTime > R.integer.delay_indefinido) {
            Toast.makeText(getApplicationContext(), "Localização desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
            } else {
            final Gson gson = new Gson();

            // Only reached when "statusTracker" holds something other than "default", which is
            // read here as JSON.
            final StatusTracker statusTracker = gson.fromJson(sharedPreferences.getString("statusTracker", "default"), StatusTracker.class);

            long nowInPreferences = sharedPreferences.getLong("timestamp", -1);

            // Shifts the stored timestamp by the elapsed-realtime milliseconds passed since
            // elapsedTime was stored. For example, timestamp 1,000,000 stored at elapsed 5,000 and
            // read at elapsed 8,000 gives 1,003,000.
            statusTracker.setTimestamp(currentTime-trustedElapsedTime+nowInPreferences);

            // Endpoint comes from a string resource, and the converter uses the same Gson instance
            // that parsed the tracker.
            final RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).build();

            final HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

            despesaDao.createIfNotExists(this.despesas);

            // Placeholders of zero cost and a single space give the row values before the user
            // fills the form; the real values are copied in only at send time.
            this.despesas.setStatus(statusTracker);
            this.despesas.setCustos(0.0f);
            this.despesas.setDescricao(" ");
            this.despesas.setLocal(" ");

            despesaDao.update(this.despesas);

            Log.d("DESPESA ID", this.despesas.getId().toString());

                btnRegistrar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // All three fields must hold non-blank text; otherwise the else branch
                        // below only shows a toast.
                        if (!edtCusto.getText().toString().trim().equals("") && !edtDescricao.getText().toString().trim().equals("") && !edtLocal.getText().toString().trim().equals("")) {
                            // A photo already stored on the expense, for example after returning
                            // from the photo screen, skips the dialog.
                            if (despesas != null && despesas.getFoto() != null) {
                                fotoNaoFinalizada = false;
                            }
                            if (fotoNaoFinalizada) {
                                //Alerta pra usuario ter certeza de nao mandar foto
                                AlertDialog.Builder builder = new AlertDialog.Builder(Despesas.this);
                                builder.setMessage("DESEJA REGISTRAR COM FOTO? ");
                                builder.setNegativeButton("NÃO", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Log.d("DESPESA NEGADA", this.toString());
                                        // Answering NÃO sends nothing. It only marks the photo as
                                        // refused and clears the flag, so the next Registrar press
                                        // takes the sending branch.
                                        despesas.setFoto("FOTO NAO AUTORIZADA");
                                        fotoNaoFinalizada = false;
                                    }
                                });
                                builder.setPositiveButton("SIM", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        //incentiva a enviar a foto
                                        fotoNaoFinalizada = false;
                                        Intent intent = new Intent(getApplicationContext(), PhotoActivityDespesa.class);
                                        intent.putExtra("despesas", despesas);
                                        startActivityForResult(intent, 0);
                                    }
                                });

                                alerta = builder.create();
                                alerta.show();
                            }

                            else {
                                // Reads the number behind the mask, so a field showing the
                                // currency form of 12.34 stores 12.34.
                                despesas.setCustos(maskNum.valorSemMascara());
                                despesas.setDescricao(edtDescricao.getText().toString());
                                despesas.setLocal(edtLocal.getText().toString());
                                final RuntimeExceptionDao<br.com.lanrenor.handover.bean.Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();
                                despesaDao.update(despesas);

                                // lista is cleared first, so a press after a failed send posts
                                // this expense once, not once more per press.
                                lista.clear();
                                lista.add(despesas);

                                Log.d("DESPESA Custo ", ""+despesas.getCustos()+"descricao"+despesas.getDescricao()+" Photo "+despesas.getFoto());
                            // Posts the one-item list with the company string resource and the
                            // device IMEI.
                            service.addDespesas(getString(R.string.db_company),  Utils.getInstance().getImei(getApplicationContext()), lista, new Callback<Response>() {
                                @Override
                                public void success(Response response, Response response2) {
                                    Log.d("DESPESAS ENVIADAS", "TRUE");
                                    Toast.makeText(getApplicationContext(), "Despesa Enviada", Toast.LENGTH_LONG).show();
                                    // Only a successful post closes the screen.
                                    finish();
                                }

                                @Override
                                public void failure(RetrofitError error) {
                                    // A failure only logs. The screen stays open with its data, so
                                    // pressing Registrar again resends the same expense.
                                    Log.d("DESPESAS ERROR", "TRUE");

                                }
                            });
                        }
                    } else {
                            Toast.makeText(getApplicationContext(), "PREENCHA TODOS OS CAMPOS", Toast.LENGTH_LONG).show();
                            Log.i("DESPESA: ", despesas.getCustos() + despesas.getDescricao() );
                        }
                }
        });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.despesa_menu, menu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);

        switch (item.getItemId()) {
            case R.id.go_to_photo:
                // Clearing the flag here means that, after returning, Registrar sends without
                // asking about a photo.
                fotoNaoFinalizada = false;
                Intent intent = new Intent(getApplicationContext(), PhotoActivityDespesa.class);
                intent.putExtra("despesas", despesas);
                startActivityForResult(intent, 0);
            break;
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        final RuntimeExceptionDao<br.com.lanrenor.handover.bean.Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();

        // Any returned result reloads the expense row by its id, so a photo stored for it is seen
        // here; request and result codes are not checked.
        despesas = despesaDao.queryForId(despesas.getId());
        if(despesas != null && despesas.getFoto() != null){

            Log.d("DESPESA Photo Result", despesas.getFoto());
            fotoNaoFinalizada = false;

        }

    }

    /**
     * TextWatcher that rewrites the cost field as a currency string on every change and can return
     * the plain numeric value behind it.
     */
    public class MonetaryMask implements TextWatcher {

        private EditText mEditText;
        private boolean isUpdating;
        /**
         * Uses the device's default locale, so symbol and separators depend on it; valorSemMascara
         * ignores them because it keeps only digits.
         */
        private NumberFormat mNF = NumberFormat.getCurrencyInstance();

        public MonetaryMask(EditText editText) {
            mEditText = editText;
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // Each change is re-read as cents. Typing "1" into an empty field gives 0.01, and
                // then typing "5" after the formatted text gives digits "0015", which is 0.15.
                float value = valorSemMascara(s.toString());
                String newValue = mNF.format(value);

                // Listener is detached while the formatted text is written back
                mEditText.removeTextChangedListener(this);
                mEditText.setText(newValue);
                mEditText.addTextChangedListener(this);
                // Puts the cursor after the formatted text, so new digits are always appended at
                // the end.
                mEditText.setSelection(newValue.length());
            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
        //Formatacao do valor
        public Float valorSemMascara(){
            return valorSemMascara(mEditText.getText().toString());
        }

        /**
         * Strips every character but the digits (currency symbol, separators, the locale's spaces)
         * and reads the rest as cents. For example "1234" gives
         * 1234.00 / 100 = 12.34 and "12.345" gives 123.45. Any text that does not parse, including
         * empty text, yields 0.
         */
        private Float valorSemMascara(String valor){
            BigDecimal parsed;
            try {
                String cleanString = valor.replaceAll("[^0-9]", "");
                parsed = new BigDecimal(cleanString).setScale(2, BigDecimal.ROUND_FLOOR).divide(new BigDecimal(100), BigDecimal.ROUND_FLOOR);
            }
            catch(Exception e)
            {
                parsed= new BigDecimal("0.0");
            }
            return parsed.floatValue();
        }
    }
}
