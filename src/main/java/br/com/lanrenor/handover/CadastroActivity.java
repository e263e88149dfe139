/*
 * Lets the person registered to this device edit their email and mobile password. On creation the
 * screen fetches the Pessoa for this company and IMEI from the web service, caches it locally and
 * fills the email field. Confirmar validates the fields into that object with montaPessoa and,
 * only if that passes, uploads it with sendPessoa, which stores it locally and closes the screen
 * once the server accepts it. The pessoa field is shared state: it stays null until the fetch
 * succeeds, and while it is null saving is blocked.
 */
package br.com.lanrenor.handover;

import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class CadastroActivity extends AppCompatActivity {

    /**
     * Set only by a successful fetch in loadPessoa; montaPessoa edits it in place before upload.
     */
    Pessoa pessoa;

    EditText email;
    EditText senhaAntiga;
    EditText novaSenha;
    EditText confirmacao;
    
    Button confirmar;
    Button cancelar;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Hides the status bar before the layout is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_cadastro);

        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.actionBarColor)));
        // Rewraps the current title in an HTML font tag so it renders white on the recoloured bar.
        bar.setTitle(Html.fromHtml("<font color=\"#FFFFFF\">" + bar.getTitle() + "</font>"));
        
        email = (EditText) findViewById(R.id.email);
        senhaAntiga = (EditText) findViewById(R.id.senhaAntiga);
        novaSenha = (EditText) findViewById(R.id.novaSenha);
        confirmacao = (EditText) findViewById(R.id.confirmacao);

        confirmar = (Button) findViewById(R.id.confirmar);
        confirmar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (montaPessoa()) {
                    sendPessoa();
                }
            }
        });
        
        cancelar = (Button) findViewById(R.id.cancelar);
        cancelar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        loadPessoa();
        
    }

    private void loadPessoa() {
        // Indeterminate progress dialog; both callbacks dismiss it.
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Loading. Please wait...", true);

        // Server dates are parsed with the pattern year-month-day, a literal T, then
        // hour:minute:second, with no time zone.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        // Both timeouts are 10 seconds, so an unreachable server ends in failure after about that
        // long.
        okHttpClient.setReadTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);


        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        final HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        
        service.getPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Pessoa>() {
            @Override
            public void success(Pessoa servePessoa, Response response) {
                dialog.dismiss();
                RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
                // A null body leaves pessoa null, so Confirmar then does nothing.
                if (servePessoa != null) {
                    pessoa = servePessoa;
                    pessoaDao.createOrUpdate(pessoa);
                    email.setText(pessoa.getEmail());
                }
            }
            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Log.d("GetPessoa", "Falha");
                if (error.getUrl() != null)
                    Log.d("GetPessoa", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("GetPessoa", error.getMessage());

                // The same message is shown for every failure, whether the IMEI is unknown or the
                // network is down.
                Toast.makeText(getApplicationContext(), "IMEI não cadastrado ou Servidor off-line", Toast.LENGTH_LONG).show();
            }
        });
    }

    private boolean montaPessoa() {
        // Without the driver loaded (the load failed) there is nothing to update.
        if (pessoa == null) {
            return false;
        }

        // The email is set on the shared object before the password checks, so it stays changed in
        // memory even when validation fails below.
        pessoa.setEmail(email.getText().toString());
                  
        // Three outcomes: an empty old password keeps the stored password and only the email
        // changes (returns true); a non-empty wrong one shows a toast and returns false; a correct
        // one requires the new password to equal its confirmation. Example: stored "abc", old
        // "abc", new "x1", confirmation "x2" returns false; with confirmation "x1" the password
        // becomes "x1".
        if (senhaAntiga.getText().toString().equals("")
                        || !senhaAntiga.getText().toString().equals(pessoa.getMobpassword())) {
            if (!senhaAntiga.getText().toString().equals("")) {
                    Toast.makeText(getApplicationContext(),
                            "Senha antiga errada.", Toast.LENGTH_LONG).show();
                    return false;
            }
        } else {
            if (!novaSenha.getText().toString().equals(confirmacao.getText().toString())) {
                Toast.makeText(getApplicationContext(), "As senhas não coincidem.", Toast.LENGTH_LONG).show();
                return false;
            } else {
                pessoa.setMobpassword(novaSenha.getText().toString());
            }
        }

        return true;
    }

    private void sendPessoa() {
        final ProgressDialog dialog = ProgressDialog.show(this, "", "Sending. Please wait...", true);
        // This adapter uses Retrofit defaults, without the custom Gson date format or the
        // 10-second timeouts used for loading.
        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .build();
        final HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        service.setPessoa(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), pessoa, new Callback<Response>() {
            @Override
            public void success(Response response, Response serverResponse) {
                dialog.dismiss();
                Log.d("Envio de Status", " success ");
                
                RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(getApplicationContext()).getPessoaDao();
                // The local copy is updated only after the server accepts, so a failed send leaves
                // the database unchanged although pessoa in memory already holds the edits.
                pessoaDao.createOrUpdate(pessoa);

                Toast.makeText(getApplicationContext(), "Atualizado com sucesso.", Toast.LENGTH_LONG).show();
                finish();
            }

            @Override
            public void failure(RetrofitError error) {
                // The screen stays open on failure, so the user can retry with the same edits.
                dialog.dismiss();
                if (error.getMessage() != null)
                    Log.d("Envio de Status", error.getMessage());
                Toast.makeText(getApplicationContext(), "Não foi possível enviar suas alterações. " +
                        "Por favor, verifique a sua conexão e tente mais tarde.", Toast.LENGTH_LONG).show();
            }
        });
    }
}
