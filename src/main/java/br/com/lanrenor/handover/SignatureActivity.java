/*
 * Collects a handwritten signature for a visit and uploads it as a PNG. onCreate takes the visit
 * from the "visita" extra and refreshes it from the ORMLite store. addSignature copies the canvas,
 * marks the visit's receipt as SENT and unsynced, saves it, starts the upload and returns the
 * visit to the caller under "visitaPhoto". The upload result shows up only in logs and in a
 * failure toast; it does not change the visit record.
 */
package br.com.lanrenor.handover;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.loopj.android.http.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class SignatureActivity extends ActionBarActivity {

	private SignatureCanvas customCanvas;
	Visita visita;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.canvas_signature);
		visita = (Visita) getIntent().getSerializableExtra("visita");
		customCanvas = (SignatureCanvas) findViewById(R.id.signature_canvas);
		RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
		// The visit is reloaded from the database, replacing the serialized copy, which is kept
		// when the visit is no longer stored.
		Visita stored = visitaDao.queryForId(this.visita.getId());
		if (stored != null)
			visita = stored;
		// The stored receipt, if any, is only logged.
		if (visita.getRecibo() != null) {
			Log.d("loadSignature",visita.getRecibo());
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return true;
	}

	public void clearSignature(View v) {
		customCanvas.clearCanvas();
	}
	
	public void addSignature(View v){
        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        // The copy is immutable and detached from the canvas, so drawing or clearing afterwards
        // does not change the bitmap being sent.
        Bitmap tmpBitmap = customCanvas.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        // The visit is marked and saved before the upload starts, so it reads SENT even if the
        // upload later fails.
        visita.setRecibo("SENT");
        visita.setSynced(Boolean.FALSE);
        visitaDao.update(visita);
        sendFile(tmpBitmap);
        // The caller's own intent is returned, so it carries its original extras plus the updated
        // visit.
        Intent intent = getIntent();
        intent.putExtra("visitaPhoto", visita);
        setResult(RESULT_OK,intent);
        finish();
    }
	
	void sendFile(Bitmap bitmap){		

    	RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        String filename = visita.getId() + "-assinatura.png";
        // The file name is derived from the visit id, for example 42-assinatura.png in app-private
        // storage. Each send rewrites the same file.
        saveBitmap(bitmap, filename);
        // This path matches where saveBitmap writes, since openFileOutput resolves the name inside
        // getFilesDir().
        File file = new File(getFilesDir(), filename);

		Log.d("Envio de Signature", file.getAbsolutePath());

		TypedFile typedFile = new TypedFile("multipart/form-data", file);
		
		Log.d("Envio de Signature", "Trying send...");

		// The callbacks may arrive after finish(); the toast uses the application context, which
		// stays valid after the activity is gone.
		service.sendFile(this.getString(R.string.db_company), Utils.getInstance().getImei(this), typedFile, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				Log.d("Envio de Signature", "Success");
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("Envio de Signature", "Failure");
				if (error.getUrl() != null)
					Log.d("Envio de Signature", error.getUrl());
				if (error.getMessage() != null)
					Log.d("Envio de Signature", error.getMessage());
				// The user is told, and may sign and send again.
				Toast.makeText(getApplicationContext(), "Não foi possível enviar a assinatura. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();
			}
		});
	}
	
	private File saveBitmap(Bitmap bitmap, String filename){
    	// MODE_PRIVATE replaces any earlier file of the same name, and PNG output ignores the
    	// quality argument. Errors are only printed, and the File is returned either way, possibly
    	// missing or partial.
    	File file = new File(getFilesDir(), filename);
        try {
    		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outstr);
    		byte[] byteArray = outstr.toByteArray();
    		try (FileOutputStream f = openFileOutput(filename, MODE_PRIVATE)) {
    			f.write(byteArray);
    		}
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return file;
    }
	
	public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
		int width = bm.getWidth();
		int height = bm.getHeight();
		// Each axis scales on its own, so the aspect ratio is not kept: 400x200 to 200x50 gives
		// factors 0.5 and 0.25. Filtering is off.
		float scaleWidth = ((float) newWidth) / width;
		float scaleHeight = ((float) newHeight) / height;
		// CREATE A MATRIX FOR THE MANIPULATION
		Matrix matrix = new Matrix();
		// RESIZE THE BITMAP
		matrix.postScale(scaleWidth, scaleHeight);

		// "RECREATE" THE NEW BITMAP
		return Bitmap.createBitmap(bm, 0, 0, width, height,
		matrix, false);
	}
	
	/**
	 * PNG bytes are Base64-encoded; a null bitmap yields an empty string.
	 */
	public String bitmapToString(Bitmap _bitmap) {
		String s = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (_bitmap != null) {
			_bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			s = Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
		return s;
	}
	
	public Bitmap stringToBitmap(String base){
    	Bitmap tmpBitmap= null;
    	// An empty string yields null; a null argument throws, since equals is called on it.
    	if (!base.equals("")){
    		byte[] byteArray = Base64.decode(base,  Base64.DEFAULT);
    		tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
    	return tmpBitmap;
	}
	
}
