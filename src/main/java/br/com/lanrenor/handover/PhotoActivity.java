/*
 * Lets the user photograph a visit, shows the stored photo and uploads the capture to the web
 * service. onCreate reloads the visit row, and tryPrintPhoto shows its photo or adopts a copy
 * saved earlier. dispatchTakePictureIntent has the camera write into lastFile/uri, and
 * onActivityResult then scales the image with setPic, which saves a PNG copy and points the row at
 * it. finishPhoto needs a non-empty capture; asyncSendFile then shrinks it in place with
 * changeSizePhoto and uploads it, deleting it on success. uri is the only field kept in the
 * instance state, and lastFile is rebuilt from it after recreation.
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

/**
 * Started with a serializable visit under the extra "visita"; when finishPhoto succeeds it answers
 * RESULT_OK with the updated visit under "visitaPhoto".
 */
public class PhotoActivity extends ActionBarActivity {

    /**
     * Request code given to startActivityForResult; onActivityResult never compares it, so any
     * result delivered here is handled as the camera's.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    ImageView imageView;
    /**
     * The visit being photographed; tryPrintPhoto reads its photo path and id, so it must be set
     * before that runs.
     */
    Visita visita;
    /**
     * Last bitmap decoded for display; onActivityResult only calls setPic while this is non-null.
     */
    Bitmap imageBitmap;
    /**
     * File the camera is told to write to; dispatchTakePictureIntent sets it, it is rebuilt from
     * uri when null, and a successful upload clears it.
     */
    File lastFile;
    /**
     * File uri of the same capture; onSaveInstanceState keeps it, and sendFile resizes the file at
     * its path.
     */
    Uri uri;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_layout);

        // The intent extra only supplies the id. The row is reloaded from the database so the path
        // and flags are current, and a missing extra makes getId() throw here. A visit no longer
        // stored keeps the intent's copy.
        visita = (Visita) getIntent().getSerializableExtra("visita");

        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        Visita stored = visitaDao.queryForId(visita.getId());
        if (stored != null)
            visita = stored;

        imageView = (ImageView)findViewById(R.id.image_photo);

        // The capture uri outlives a recreation while the camera is in front.
        if (savedInstanceState != null)
            uri = savedInstanceState.getParcelable("uri");

        tryPrintPhoto();
    }

    /**
     * Decodes a set path through the content resolver as a file uri; a load failure is only
     * printed and the view keeps its old image. With no path it looks for the copy setPic writes,
     * named by the visit id alone, and if that copy exists it records the path, clears the synced
     * flag and saves the row before showing it. Both onCreate and onResume call this, so the first
     * display decodes twice.
     */
    private void tryPrintPhoto() {
        if (visita.getFoto() != null){

            File photoFile = new File(visita.getFoto());

            Uri photoUri = Uri.fromFile(photoFile);

            imageBitmap = null;

            try {

                imageBitmap = MediaStore.Images.Media.getBitmap(
                        getContentResolver(), photoUri);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (imageBitmap != null)
                imageView.setImageBitmap(imageBitmap);
        }else{
            // For example, visit id 42 looks for Handover//Data//42, a name with no extension.
            String  copyPath = "Handover//Data//" + visita.getId();

            File storedCopy = new File(Environment.getExternalStorageDirectory(), copyPath);

            if (storedCopy.exists()){

                Uri copyUri = Uri.fromFile(storedCopy);

                // The absolute path is stored, so later calls take the first branch.
                visita.setFoto(copyUri.getPath());
                visita.setSynced(false);

                RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
                visitaDao.update(visita);

                try {

                    imageBitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), copyUri);

                    imageView.setImageBitmap(imageBitmap);

                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

        }
    }

    /**
     * Called from the layout with the clicked view. EXTRA_OUTPUT makes the camera write the
     * full-size image into the generated file instead of returning only a thumbnail in the result.
     */
    public void dispatchTakePictureIntent(View v) {
        lastFile = generateTmpFile();
        lastFile.getParentFile().mkdirs();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        uri = Uri.fromFile(lastFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        // With no camera app the intent is dropped without notice, but lastFile is already set.
        // finishPhoto sends it only once the camera has written it.
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * onActivityResult runs just before this, so after a capture the image shown is the copy that
     * setPic has just saved.
     */
    protected void onResume(){
        super.onResume();

        if (visita != null)
            tryPrintPhoto();
    }

    /**
     * Only uri needs carrying over, because onCreate reloads the row from the database.
     */
    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", uri);
    }

    /**
     * Compresses to PNG and encodes the bytes as Base64; a null bitmap gives an empty string,
     * which stringToBitmap turns back into null.
     */
    public String bitmapToString(Bitmap _bitmap){
        String encodedImage;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        if(_bitmap!=null){
            _bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();
            encodedImage = Base64.encodeToString(byteArrayImage, Base64.DEFAULT);
        }else{
            encodedImage = "";
        }
        return encodedImage;
    }

    /**
     * Scales each side to 30% and truncates, so 1000x750 becomes 300x225, then returns a bitmap
     * decoded from a PNG round trip of the scaled one. Null input returns null. A side under 4
     * pixels scales to 0, which createScaledBitmap rejects with an exception.
     */
    public Bitmap resizeBitmap(Bitmap _bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap tmpBitmap = null;
        Bitmap resizedbitmap;


        float perc = 0.3f;

        if(_bitmap!=null){
            int w = Math.abs((int) (_bitmap.getWidth() * perc));
            int h = Math.abs((int) (_bitmap.getHeight() * perc));
            resizedbitmap=Bitmap.createScaledBitmap(_bitmap,w,h,true);
            resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            byte[] byteArrayImage = baos.toByteArray();

            tmpBitmap = BitmapFactory.decodeByteArray(byteArrayImage, 0, byteArrayImage.length);
        }

        return tmpBitmap;
    }

    /**
     * With evento above 0, id 12 gives Handover//Data//12-fotoevento.jpg; otherwise the name is
     * 12-foto.jpg. The event name uses the absolute id, so -12 also gives 12-fotoevento.jpg.
     * Neither name matches the extensionless copy used by setPic and tryPrintPhoto, so the capture
     * and the copy are separate files.
     */
    public File generateTmpFile(){

        String filename;

        if (visita.getEvento() > 0)
            filename = "Handover//Data//" + Math.abs(visita.getId()) + "-fotoevento.jpg";
        else
            filename = "Handover//Data//" + visita.getId() + "-foto.jpg";

        return  new File(Environment.getExternalStorageDirectory(), filename);

    }

    /**
     * The row is saved first, so the path setPic stored is kept even if no capture is found.
     * File.length() is 0 for a missing file, so a photo never taken or cancelled leads to the
     * toast. Otherwise the upload goes to a background task and the visit is returned to the
     * caller at once, before the upload ends.
     */
    public void finishPhoto(View v){

            RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
            visitaDao.update(visita);

            if (lastFile == null && uri != null)
                lastFile = new File(uri.getPath());

            if (lastFile!=null && lastFile.length() > 0) {
                Log.d("Envio de Photo", lastFile.getAbsolutePath());
                asyncSendFile();

                Intent intent = getIntent();
                intent.putExtra("visitaPhoto", visita);
                setResult(RESULT_OK, intent);
                finish();
            }else{
                Toast.makeText(getApplicationContext(), "Tire primeiro a foto ou volte.", Toast.LENGTH_LONG).show();
            }
    }

    /**
     * sendFile runs on a worker thread because it decodes and rewrites the image file. The bundle
     * always carries response true, and onPostExecute shows a toast only when ERR_MSG is present.
     */
    void asyncSendFile(){

        (new AsyncTask<String, Void, Intent>(){

            @Override
            protected Intent doInBackground(String... params) {

                sendFile();

                Bundle data = new Bundle();

                try {
                    data.putBoolean("response", true);
                } catch (Exception ex) {
                    data.putString("ERR_MSG", ex.getMessage());
                }

                Intent res = new Intent();
                res.putExtras(data);
                return res;
            }

            @Override
            protected void onPostExecute(Intent result) {

                if (result.hasExtra("ERR_MSG"))
                    Toast.makeText(getBaseContext(), result.getStringExtra("ERR_MSG"), Toast.LENGTH_SHORT).show();

            }
        }).execute();
    }

    /**
     * uri and lastFile name the same file after dispatchTakePictureIntent or onActivityResult, so
     * the upload sends the shrunk image, with the company string and the device IMEI. The Retrofit
     * call takes a callback and returns before the request ends. On success the capture is deleted
     * and lastFile cleared, while the copy saved by setPic stays in place.
     */
    void sendFile(){

        changeSizePhoto(uri.getPath());

        final RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .build();

        // Create an instance of our service API
        final HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        Log.d("Envio de Photo", lastFile.getAbsolutePath());
        TypedFile typedFile = new TypedFile("multipart/form-data", lastFile);

        Log.d("Envio de Photo", "Trying send..." );
        service.sendFile( getString(R.string.db_company), Utils.getInstance().getImei(this),  typedFile, new Callback<Response>() {
            @Override
            public void success(Response s, Response response) {

                if (lastFile!=null) {
                    lastFile.delete();
                    lastFile = null;
                }

                Log.d("Envio de Photo", "Success");

            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Envio de Photo", "Failure" );

                if (error.getUrl()!=null)
                    Log.d("Envio de Photo", error.getUrl());

                if (error.getMessage()!=null)
                    Log.d("Envio de Photo", error.getMessage());

                // The capture stays on disk; the user is told, and may take and send it again.
                Toast.makeText(getApplicationContext(), "Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * Writes PNG bytes whatever the file's extension and returns the file's path. A write failure
     * is only printed, and the path is returned either way.
     */
    private String saveBitmap(Bitmap bitmap, String path){

        File file = new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // A relative path is taken relative to external storage; an absolute one, as
            // changeSizePhoto passes, is written as it is.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0 /*ignored for PNG*/, stream);

            byte[] byteArray = stream.toByteArray();

            FileOutputStream outputStream = new FileOutputStream(file.getPath());
            outputStream.write(byteArray);
            outputStream.close();

        }catch (Exception e){
            e.printStackTrace();
        }

        return Uri.fromFile(file).getPath();
    }

    /**
     * Reverses bitmapToString: an empty string gives null. base must not be null, since equals is
     * called on it, and bytes that decodeByteArray cannot read as an image also give null.
     */
    public Bitmap stringToBitmap(String base){
        Bitmap tmpBitmap = null;

        if (!base.equals("")) {
            byte[] byteArray = Base64.decode(base, Base64.DEFAULT);

            tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }

        return tmpBitmap;
    }

    /**
     * Decodes the photo twice, first only its bounds and then its pixels sampled down to about the
     * view's size. It shows the result, keeps it in imageBitmap and saves it as the visit's copy.
     */
    private void setPic(String mCurrentPhotoPath) {

        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        long photoW = bmOptions.outWidth;
        long photoH = bmOptions.outHeight;
        // Integer division, for example a 4000-wide photo in a 500-wide view gives 8. A view that
        // has not been laid out yet has size 0 (the camera's answer to a recreated screen comes
        // before its layout), and the photo is then not scaled.
        int scaleFactor = targetW > 0 && targetH > 0 ? (int) Math.min(photoW / targetW, photoH / targetH) : 1;

        bmOptions.inJustDecodeBounds = false;
        // Values below 1, such as the 0 from a photo smaller than the view, act as 1; other values
        // are rounded down to a power of two by the decoder.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        imageView.setImageBitmap(bitmap);

        imageBitmap = bitmap;

        // Stores a PNG copy of the scaled bitmap without an extension, under the name
        // tryPrintPhoto looks for, and points the row at that copy.
        visita.setFoto(saveBitmap(bitmap, "Handover//Data//" + visita.getId()));
        visita.setSynced(false);

        RuntimeExceptionDao<Visita, Integer> visitaDao = ORMDBHelper.getHelper(getApplicationContext()).getVisitaDao();
        // Saving here keeps the new path even if the user leaves without calling finishPhoto.
        visitaDao.update(visita);

    }

    /**
     * Acts only when the pixel count is at least twice the maxSizePhoto resource, and uses the
     * quotient directly as inSampleSize, which divides each side. With a limit of 1,000,000, a
     * 4000x3000 photo gives 12, which the decoder rounds to 8, so 500x375 is written back over the
     * file as PNG. A count between one and two times the limit leaves the file unchanged. An
     * unreadable file leaves both sizes at -1, and their product of 1 does nothing.
     */
    private void changeSizePhoto(String path){
        // Resize photo

        // Get the dimensions of the bitmap
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bmOptions);

        long photoW = bmOptions.outWidth;
        long photoH = bmOptions.outHeight;

        long maxSizePhoto =  getApplicationContext().getResources().getInteger(R.integer.maxSizePhoto);

        // if photo greater then support
        if ((photoH * photoW) > maxSizePhoto){
            if  (((photoH * photoW) / maxSizePhoto) >= 2){

                int scaleFactor = (int) ((photoH * photoW) / maxSizePhoto);

                bmOptions.inJustDecodeBounds = false;
                bmOptions.inSampleSize = scaleFactor;
                bmOptions.inPurgeable = true;

                Bitmap bm = BitmapFactory.decodeFile(path, bmOptions);

                // save the downsampled bitmap over the original
                saveBitmap(bm, path);
            }
        }
    }

    /**
     * Only RESULT_OK is handled, so a cancelled capture changes nothing. The full-size load
     * through the content resolver checks that the image can be read before setPic decodes it
     * again at view size.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // lastFile can be null after the activity is recreated, so it is rebuilt from uri, which
            // the instance state keeps.
            if (lastFile==null && uri != null)
                lastFile = new File(uri.getPath());

            if (lastFile != null){

                // Keeps uri in step with lastFile, so the file that sendFile resizes is the same
                // one it uploads.
                uri = Uri.fromFile(lastFile);

                try {

                    imageBitmap = MediaStore.Images.Media.getBitmap(
                            getContentResolver(), uri);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (imageBitmap!=null && imageView!=null)
                    setPic(uri.getPath());

            }
        }
    }
}
