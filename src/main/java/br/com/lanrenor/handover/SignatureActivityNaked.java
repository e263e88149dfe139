/*
 * Lets the user draw a signature on SignatureCanvas, then saves it as a PNG under external storage
 * and uploads it with the company and the IMEI. clearSignature and addSignature take a View so a
 * layout click can call them. addSignature starts the upload and finishes the activity at once,
 * without waiting for the answer; the callback then only logs or shows a toast.
 */
package br.com.lanrenor.handover;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

/**
 * Captures a signature for the name in the "nameSignature" extra, as PhotoActivityNaked does for a
 * photo: the PNG is kept as Handover/Data/<name>.png on external storage and uploaded.
 */
public class SignatureActivityNaked extends ActionBarActivity {

	private SignatureCanvas customCanvas;
	String nameSignature;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas_signature);
		// A missing extra leaves the name null, and string concatenation then gives the file name
		// "null.png".
		nameSignature = getIntent().getStringExtra("nameSignature");
		customCanvas = (SignatureCanvas) findViewById(R.id.signature_canvas);
	}

	public void clearSignature(View v) {
		customCanvas.clearCanvas();
	}

	public void addSignature(View v){
		// An immutable copy is taken so the bitmap sent cannot change with further drawing on the
		// canvas.
		Bitmap tmpBitmap = customCanvas.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
		sendFile(tmpBitmap);
		// Finishing does not cancel the upload; the failure toast uses the application context so
		// it can still show after this activity is gone.
		finish();
	}

	void sendFile(final Bitmap bitmap){

		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

		// java.io.File collapses the doubled separators, so the file is Handover/Data/<name>.png
		// under the storage root.
		File file = saveBitmap(bitmap, "Handover//Data//" + nameSignature + ".png");

		Log.d("Envio de Signature", file.getAbsolutePath());

		// The saved file goes to the service as a multipart part with this MIME type.
		TypedFile typedFile = new TypedFile("multipart/form-data", file);

		service.sendFile(this.getString(R.string.db_company), Utils.getInstance().getImei(this), typedFile, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				Log.d("Envio de Signature", "Success");
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("Envio de Signature", "Failure");
				// A failure may have no URL or no message, so each is logged only when present.
				if (error.getUrl() != null)
					Log.d("Envio de Signature", error.getUrl());
				if (error.getMessage() != null)
					Log.d("Envio de Signature", error.getMessage());
				// The user is told, and may sign and send again, as in SignatureActivity.
				Toast.makeText(getApplicationContext(), "Não foi possível enviar a assinatura. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();
			}
		});
	}

	private File saveBitmap(Bitmap bitmap, String path){
		File file = new File(Environment.getExternalStorageDirectory(), path);
		try {
			// Nothing else creates Handover/Data.
			file.getParentFile().mkdirs();
			// The PNG is compressed into memory first and then written to the file in one call.
			ByteArrayOutputStream outstr = new ByteArrayOutputStream();
			// PNG is lossless, so the quality argument of 0 is ignored by the compressor.
			bitmap.compress(Bitmap.CompressFormat.PNG, 0, outstr);
			FileOutputStream f = new FileOutputStream(file);
			f.write(outstr.toByteArray());
			f.close();
		}
		catch (Exception e){
			e.printStackTrace();
		}
		return file;
	}
}
