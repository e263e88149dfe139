/*
 * Captures a photo with the device camera, shows it and uploads it to the web service. The base
 * name comes from the "namephoto" extra, and the camera writes to Handover/Data/<namephoto>.jpg on
 * external storage. onActivityResult decodes that capture, and setPic shows a sampled copy, saves
 * it again without an extension and records its path in fullnamephoto so tryPrintPhoto and
 * onResume can reload it. The capture uri survives recreation through the instance state, and
 * lastFile is rebuilt from it when lost. finishPhoto starts a background upload that first shrinks
 * the file in place, then closes the activity without waiting.
 */
package br.com.lanrenor.handover;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;

import com.loopj.android.http.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;
import retrofit.mime.TypedFile;

public class PhotoActivityNaked extends ActionBarActivity {
	ImageView imageView;
	static final int REQUEST_IMAGE_CAPTURE = 1;
	Bitmap imageBitmap;
	String namephoto;
	/**
	 * Where the camera was told to write; it is saved in onSaveInstanceState so a result arriving
	 * after recreation can still find the file.
	 */
	Uri uri;
	/**
	 * Path of the extension-less copy that setPic saved or tryPrintPhoto found on disk; while it
	 * is non-null, onResume redraws the photo.
	 */
	String fullnamephoto = null;
	/**
	 * The file to upload, set by dispatchTakePictureIntent, rebuilt from uri or fullnamephoto when
	 * null, and cleared after a successful upload.
	 */
	File lastFile;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.photo_layout);
		// namephoto is used unchanged in every file path; without the extra it is null and the
		// paths end in the text null.
		namephoto = getIntent().getStringExtra("namephoto");
		imageView = (ImageView) findViewById(R.id.image_photo);
		// The capture uri outlives a recreation while the camera is in front.
		if (savedInstanceState != null)
			uri = savedInstanceState.getParcelable("uri");
		// On a fresh start this shows a copy saved on an earlier visit, if one exists on disk.
		tryPrintPhoto();
	}

	/**
	 * Loads the photo into the view. It prefers fullnamephoto and otherwise looks for the stored
	 * file.
	 */
	private void tryPrintPhoto(){
		// A known path is reloaded; if decoding fails, the view keeps whatever image it had.
		if(fullnamephoto != null){
      	  File photoFile = new File(fullnamephoto);
      	  Uri photoUri = Uri.fromFile(photoFile);
  		  imageBitmap = null;
          try {
  			imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), photoUri);
  		  } catch (Exception e) {
  			e.printStackTrace();
  		  }
  		  
          if(imageBitmap!=null)
    	     imageView.setImageBitmap(imageBitmap);
        } else {
      	  // No path known yet, so it looks for the extension-less copy written by setPic; finding
      	  // it also sets fullnamephoto, so later onResume calls reload it.
      	  String copyPath = Environment.getExternalStorageDirectory() + "/Handover//Data//" + namephoto;
      	  File storedCopy = new File(copyPath);
      	  if (storedCopy.exists()) {
      	 	Uri copyUri = Uri.fromFile(storedCopy);
      	 	fullnamephoto = copyUri.getPath();
    		try {
    			imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), copyUri);
    			imageView.setImageBitmap(imageBitmap);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
      	  }
        }
	}
	
	// Envia Intent para abrir a camera nativa do celular
	public void dispatchTakePictureIntent(View v) {
		// Every capture targets the same .jpg name for this namephoto, so retaking writes over the
		// earlier capture.
		lastFile = generateTmpFile();
		// Parent directories are created first so the camera app can write the file into them.
		lastFile.getParentFile().mkdirs();
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		uri = Uri.fromFile(lastFile);
		
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		// If no app handles the capture intent, nothing is started and the button has no effect.
		if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
			startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A resume before any photo is known leaves the view as onCreate left it.
		if (fullnamephoto != null) {
			tryPrintPhoto();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, a recreation while the camera is open would lose the target, and
		// onActivityResult could not locate the capture.
		outState.putParcelable("uri", uri);
	}

	// Converte a imagem de Bitmap para String
	public String bitmapToString(Bitmap _bitmap) {
		// PNG bytes are Base64-encoded; a null bitmap gives an empty string, which stringToBitmap
		// turns back into null.
		String s = "";
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (_bitmap != null) {
			_bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] byteArray = baos.toByteArray();
			s = Base64.encodeToString(byteArray, Base64.DEFAULT);
		}
		return s;
	}
	
	// Redimensiona a imagem para 30% do tamanho original
	public Bitmap resizeBitmap(Bitmap _bitmap) {
		Bitmap tmpBitmap = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (_bitmap != null) {    
		    // Each side is scaled by 0.3, for example 1000x800 becomes 300x240; the result is
		    // round-tripped through PNG bytes into a fresh bitmap, and null input gives null.
		    float perc = 0.3f;
		    int w = Math.abs((int) (_bitmap.getWidth()*perc));  
		    int h = Math.abs((int) (_bitmap.getHeight()*perc)); 
		    Bitmap resizedbitmap=Bitmap.createScaledBitmap(_bitmap, w, h, true);
		    resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
		    byte[] byteArray = baos.toByteArray();
		    tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
		}
		return tmpBitmap;
    }

	// Gerar arquivo temporario para salvar a foto
	public File generateTmpFile(){
		// Resolved against external storage; for namephoto abc this is Handover/Data/abc.jpg.
		String filename = "Handover//Data//"+namephoto+".jpg";
		return new File(Environment.getExternalStorageDirectory(), filename);
	}
	
	// Finish Activity
	public void finishPhoto(View v){
		// lastFile is null after a recreation or after a successful upload; it is rebuilt from the
		// capture uri first, then from the stored copy's path.
		if (lastFile == null && uri!=null) {
			lastFile = new File(uri.getPath());
		}else if(lastFile == null && fullnamephoto!=null){
			lastFile = new File(fullnamephoto);
		}
		
		// length() is 0 for a missing file as well as an empty one, so both cases show the prompt
		// instead of sending.
		if(lastFile != null && lastFile.length() > 0){
			Log.d("Envio de Photo", lastFile.getAbsolutePath());
			asyncSendFile();
			// The activity finishes at once; the upload keeps running, and its callbacks use the
			// application context.
			this.finish();
		}
		else {
			Toast.makeText(getApplicationContext(), "Tire primeiro a foto ou volte.", Toast.LENGTH_LONG).show();
		}
	}
	
    void asyncSendFile(){
    	// sendFile runs off the main thread because changeSizePhoto decodes and may rewrite the
    	// whole file; the Retrofit call it makes reports through its own callback.
    	AsyncTask<String, Void, Intent> task = new AsyncTask<String, Void, Intent>() {
			@Override
			protected Intent doInBackground(String... params) {
				sendFile();
				Bundle data = new Bundle(); 
				try { 
			        data.putBoolean("response", true); 
			    } catch(Exception e) { 
			        data.putString("ERR_MSG", e.getMessage()); 
			    } 
				Intent res = new Intent(); 
	    		res.putExtras(data); 
				return res;
			}
			@Override
			protected void onPostExecute(Intent intent) {			
				    // Only an ERR_MSG entry produces a message here; the upload outcome is
				    // reported by sendFile's callback.
				    if(intent.hasExtra("ERR_MSG")) { 
				        String errorMessage = intent.getStringExtra("ERR_MSG"); 
				        Toast.makeText(getBaseContext(), errorMessage, Toast.LENGTH_SHORT).show(); 
				    } 
			}
		};
		task.execute(); 
    }
	
	void sendFile(){		
		
		// Muda o tamanho maximo da foto
		changeSizePhoto(lastFile.getPath());
    	RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(getString(R.string.webservice_name)).build();
		HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

		Log.d("Envio de Photo", lastFile.getAbsolutePath());

		TypedFile typedFile = new TypedFile("multipart/form-data", lastFile);
		
		Log.d("Envio de Photo", "Trying send...");

		// The upload is asynchronous; the company string and the device IMEI go with the multipart
		// file.
		service.sendFile(this.getString(R.string.db_company), Utils.getInstance().getImei(this), typedFile, new Callback<Response>() {
			@Override
			public void success(Response response, Response response2) {
				// The local file is deleted after success, and lastFile becomes null, so a later
				// finishPhoto falls back to uri or fullnamephoto.
				if(lastFile!=null){
					lastFile.delete();
					lastFile = null;
				}
				Log.d("Envio de Photo", "Success");
			}

			@Override
			public void failure(RetrofitError error) {
				Log.d("Envio de Photo", "Failure");
				if (error.getUrl() != null)
					Log.d("Envio de Photo", error.getUrl());
				if (error.getMessage() != null)
					Log.d("Envio de Photo", error.getMessage());
				// The photo stays on disk; the user is told, as in PhotoActivity.
				Toast.makeText(getApplicationContext(), "Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();
			}
		});
	}
    
    private String saveBitmap(Bitmap bitmap, String path){
    	// Absolute paths are used as given and relative ones are resolved against external
    	// storage. The bitmap is always written as PNG, where the quality argument has no effect,
    	// whatever the file's extension. Write errors are only printed, and the path is returned
    	// either way.
    	File file = new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);
        try {
    		ByteArrayOutputStream outstr = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.PNG, 0, outstr);
    		byte[] byteArray = outstr.toByteArray(); 
    		FileOutputStream f = new FileOutputStream(file.getPath());
    		f.write(byteArray);
    		f.close();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return Uri.fromFile(file).getPath();
    }
    
    public Bitmap stringToBitmap(String base){
    	Bitmap tmpBitmap= null;
    	if (!base.equals("")){
    		byte[] byteArray = Base64.decode(base,  Base64.DEFAULT);
    		tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
    	return tmpBitmap;
    }
    
    private void setPic(String mCurrentPhotoPath) {
    	// Get the dimensions of the View
    	int targetW = imageView.getWidth();
    	int targetH = imageView.getHeight();

    	// Get the dimensions of the bitmap
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    	bmOptions.inJustDecodeBounds = true;

    	BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
    	long photoW = bmOptions.outWidth;
    	long photoH = bmOptions.outHeight;

    	// Determine how much to scale down the image (not at all while the View has no size yet)
    	int scaleFactor = targetW > 0 && targetH > 0 ? (int) Math.min(photoW / targetW, photoH / targetH) : 1;

    	// Decode the image file into a Bitmap sized to fill the View
    	bmOptions.inJustDecodeBounds = false;
    	// The factor is the smaller whole-number ratio of photo to view size; a 3264x2448 photo in
    	// an 800x600 view gives min(4, 4) = 4. A value of 0, for a photo smaller than the view,
    	// decodes at full size, and the decoder rounds other values down to a power of two.
    	bmOptions.inSampleSize = scaleFactor;
    	bmOptions.inPurgeable = true;

    	Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
    	imageView.setImageBitmap(bitmap);
    	// imageBitmap now holds the sampled bitmap instead of the full-size one decoded in
    	// onActivityResult.
    	imageBitmap = bitmap;
    	// The photo is saved again, this time as the extension-less file that tryPrintPhoto looks
    	// up.
    	fullnamephoto = saveBitmap(bitmap, "Handover//Data//"+namephoto);
    	}
    
    private void changeSizePhoto(String path){
    	BitmapFactory.Options bmOptions = new BitmapFactory.Options();
    	bmOptions.inJustDecodeBounds = true;

    	BitmapFactory.decodeFile(path, bmOptions);
    	long photoW = bmOptions.outWidth;
    	long photoH = bmOptions.outHeight;
    	
    	// The limit is a pixel count from resources. The file is rewritten only when its pixel
    	// count is at least twice the limit, and that ratio becomes inSampleSize. With a limit of
    	// 1000000, a 3264x2448 photo (7990272 pixels) gives 7, which the decoder rounds down to 4,
    	// producing 816x612.
    	long maxSizePhoto = this.getApplicationContext().getResources().getInteger(R.integer.maxSizePhoto);
    	if( photoH*photoW > maxSizePhoto && photoH*photoW/maxSizePhoto >= 2 )
    	{
    		int scaleFactor = (int) (photoH*photoW/maxSizePhoto);
    		
    		bmOptions.inJustDecodeBounds = false;
        	bmOptions.inSampleSize = scaleFactor;
        	bmOptions.inPurgeable = true;
        	Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
        	// Overwrites the file in place.
        	saveBitmap(bitmap, path);
    	}
	}
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful capture is handled; a cancelled one leaves the earlier state and view
		// untouched.
		if (resultCode == RESULT_OK) {
	    	// Rebuilds lastFile from the capture uri (kept in the instance state) when the activity
	    	// was recreated and lastFile was lost. A capture with no uri is ignored.
	    	if (lastFile==null && uri!=null) {
				lastFile = new File(uri.getPath());
			}
	    	if(lastFile != null){		
	    		// uri is realigned with lastFile so both name the capture about to be shown.
	    		uri = Uri.fromFile(lastFile);
				try {
					//abrindo a imagem
					imageBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// setPic decodes again from the path at view size; the full-size decode above only
				// decides whether it runs.
				if ((imageBitmap != null)&&(imageView != null)) {
					setPic(uri.getPath());
				}
	    	}
		}
	}

}
