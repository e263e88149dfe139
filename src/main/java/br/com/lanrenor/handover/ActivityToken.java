/*
 * Checks an access token typed by the user against the web service and closes itself once a valid
 * token is stored. The button builds an HToken from the user and code fields and calls loadToken.
 * loadToken posts it with the company name and the telephony device id. A non-null reply is saved
 * locally as checked, then its validity date is compared with a current time rebuilt from values
 * in shared preferences. The screen finishes only when the token has not expired; otherwise a
 * message is shown.
 */
package br.com.lanrenor.handover;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class ActivityToken extends  AppCompatActivity {

	private EditText user,code;
	private Button validate;
	/**
	 * Holds the last token returned by the server.
	 */
	private HToken token = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.token_handover);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);


		user = (EditText) findViewById(R.id.user);
		code = (EditText) findViewById(R.id.code);
		validate = (Button) findViewById(R.id.validate);
		validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Field text is sent as typed, without trimming or checking for empty input.
				String usr = user.getText().toString();
				String cod = code.getText().toString();
				HToken tmptk = new HToken();
				tmptk.setUsertoken(usr);
				tmptk.setCode(cod);
				loadToken(tmptk);
			}
		});
	}


    private void loadToken(final HToken tokentk) {

        final ProgressDialog dialog = ProgressDialog.show(ActivityToken.this, "", "Loading. Please wait...", true);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ss").create();

		OkHttpClient okHttpClient = new OkHttpClient();
		okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
		okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).setConverter(new GsonConverter(gson)).setClient(new OkClient(okHttpClient)).build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        // The device id comes straight from TelephonyManager.
        service.getToken(getString(R.string.db_company),((TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId()
		, tokentk,new retrofit.Callback<HToken>() {
            @Override
            public void success(HToken tokenServer, Response response) {

				RuntimeExceptionDao<HToken, Integer> tokenDao = ORMDBHelper.getHelper(getApplicationContext()).getHTokenDao();

				Log.d("GetToken", "success");
				dialog.dismiss();
				// A successful call with an empty body means no token is linked to this device.
				if (tokenServer == null) {
					Toast.makeText(getApplicationContext(), "Nenhuma token associada ao seu dispositivo. Cadastre uma no site.",
					Toast.LENGTH_LONG).show();
				} else {
					token = tokenServer;
					// The token is saved as checked before the expiry test, so an expired token is
					// stored too.
					token.setChecked(true);
					tokenDao.createOrUpdate(token);


	                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	                // Estimates the current wall-clock time from a stored timestamp plus the
	                // elapsed realtime since it was stored. For example, timestamp 1,000,000,
	                // stored elapsed 5,000 and now 65,000 give 1,060,000.
	                long trustedTimestamp = sharedPreferences.getLong("timestamp", -1);
	                long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", -1);
	                long fixedTimestamp = trustedTimestamp;
	                long elapsedTime = SystemClock.elapsedRealtime();
	                // If either stored value is missing (-1) or not positive, the stored timestamp
	                // is used as is, which can be -1.
	                if (trustedTimestamp > 0 && trustedElapsedTime > 0) {
	                    fixedTimestamp = trustedTimestamp + (elapsedTime - trustedElapsedTime);
	                }

	                if (token.getValidity().getTime() > fixedTimestamp) {
	                    // Closes the screen only when the validity date is strictly later than the
	                    // estimated time.
	                    finish();
	                } else {
	                    Toast.makeText(getApplicationContext(), "Sua token está vencida. Crie uma nova no site do Handover.",
	                        Toast.LENGTH_LONG).show();
	                }
                }
            }

            @Override
            public void failure(RetrofitError error) {
				Log.d("GetToken", "Falha");
                dialog.dismiss();
                if (error.getUrl() != null) {
                    Log.d("GetToken", error.getUrl());
                }

                if (error.getMessage() != null) {
                    Log.d("GetToken", error.getMessage());
                }
				// Any request failure shows the same register-and-retry message.
				Toast.makeText(getApplicationContext(), "Cadastre sua token no site da Acme e clique novamente em ATIVAR TOKEN.",
				Toast.LENGTH_LONG).show();
            }
        });

    }
}
