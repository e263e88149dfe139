/*
 * Checks whether the locally stored person is still registered on the server for this device, and
 * logs out locally when it is not. A single shared instance keeps the context from its first
 * creation in a static field. loadPessoa asks the web service only when a Pessoa row exists and
 * refreshes the local row on a non-null reply. On a null reply it empties the Pessoa table and, if
 * the ChecarSegundoPlano task returns true, starts HANDOVER.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.ChecarSegundoPlano;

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

public class ChecagemLogoutAutomatico {
    /**
     * Static and set only by the first getInstance call; contexts passed in later calls are
     * ignored.
     */
    static Context context;
    static ChecagemLogoutAutomatico only = null;
    /**
     * Holds the last person returned by the server, or null after a logout.
     */
    Pessoa pessoa = null;

    private ChecagemLogoutAutomatico() {}

    private ChecagemLogoutAutomatico(Context context) {
        ChecagemLogoutAutomatico.context = context;
    }

    public static ChecagemLogoutAutomatico getInstance(Context context) {
        if (only == null) {
            only = new ChecagemLogoutAutomatico(context);
        }
        return only;
    }

    public void loadPessoa() {
        RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getPessoaDao();
        // With no local person there is nothing to verify, so no request is sent.
        if (pessoaDao.countOf() > 0) {

            Gson gson = new GsonBuilder()
                    .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                    .create();

            OkHttpClient okHttpClient = new OkHttpClient();
            // 20-second timeouts, twice those of the edit screen.
            okHttpClient.setReadTimeout(20, TimeUnit.SECONDS);
            okHttpClient.setConnectTimeout(20, TimeUnit.SECONDS);


            final RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(context.getString(R.string.webservice_name))
                    .setConverter(new GsonConverter(gson))
                    .setClient(new OkClient(okHttpClient))
                    .build();

            HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

            service.getPessoa(context.getString(R.string.db_company), Utils.getInstance().getImei(context.getApplicationContext()), new Callback<Pessoa>() {
                @Override
                public void success(Pessoa pessoaServer, Response response) {
                    Log.d("GetPessoa", "success");
                    RuntimeExceptionDao<Pessoa, Integer> pessoaDao = ORMDBHelper.getHelper(context.getApplicationContext()).getPessoaDao();
                    if (pessoaServer == null) {
                        // Server no longer knows this device: log out locally
                        if (pessoaDao.countOf() > 0) {
                            ORMDBHelper.getHelper(context.getApplicationContext()).truncatePessoa();
                            pessoa = null;

                            try {
                                // get() blocks until the task finishes and returns its Boolean
                                // result.
                                if (new ChecarSegundoPlano().execute(context).get()) {
                                    Intent intent = new Intent(context, HANDOVER.class);
                                    // Needed to start an activity from a context that may not be
                                    // an Activity.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intent);
                                }
                            } catch (Exception e) {}
                        }
                    } else {
                        pessoa = pessoaServer;
                        pessoaDao.createOrUpdate(pessoa);
                    }
                }
                @Override
                public void failure(RetrofitError error) {
                    // Failures only log and leave the local person in place, so a network error
                    // never logs the user out.
                    Log.d("GetPessoa", "Falha");
                    if (error.getUrl() != null)
                        Log.d("GetPessoa", error.getUrl());
                    if (error.getMessage() != null)
                        Log.d("GetPessoa", error.getMessage());
                }
            });
        }
    }
}
