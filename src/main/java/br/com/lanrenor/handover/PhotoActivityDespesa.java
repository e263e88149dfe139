/*
 * Takes and uploads a photo for an expense row, following the same camera, display and upload
 * steps as PhotoActivity but storing the path in its own way. generateTmpFile writes the capture's
 * bare file name into the row before the camera opens, and onActivityResult restores the intent's
 * photo path when the result is not RESULT_OK. finishPhoto stores the capture's absolute path.
 * setPic only scales the image for display and saves no separate copy, so the row's photo is the
 * capture itself, which sendFile shrinks in place before uploading. uri is kept in the instance
 * state, and lastFile is rebuilt from it.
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

import br.com.lanrenor.handover.bean.Despesas;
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
 * Started with a serializable expense under the extra "despesas"; on success it answers RESULT_OK
 * with the updated expense under "despesaPhoto".
 */
public class PhotoActivityDespesa extends ActionBarActivity {

    /**
     * Passed to startActivityForResult but never checked when the result comes back.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    ImageView imageView;
    /**
     * The starting empty object is replaced in onCreate, first by the intent's copy and then by
     * the database row.
     */
    Despesas despesas = new Despesas();
    Bitmap imageBitmap;
    /**
     * Capture file set by dispatchTakePictureIntent, rebuilt from uri after recreation and cleared
     * by a successful upload.
     */
    File lastFile;
    /**
     * File uri of the capture, and the only value onSaveInstanceState keeps.
     */
    Uri uri;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_layout);
        despesas = (Despesas) getIntent().getSerializableExtra("despesas");

        RuntimeExceptionDao<Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();

        // The row found by id replaces the intent copy outright, and an exception during the
        // lookup, such as one from a missing extra, is only printed.
        try {
            despesas = despesaDao.queryForId(despesas.getId());
        }catch (Exception e){
            e.printStackTrace();
        }

        imageView = (ImageView)findViewById(R.id.image_photo);

        // The capture uri outlives a recreation while the camera is in front.
        if (savedInstanceState != null)
            uri = savedInstanceState.getParcelable("uri");

        tryPrintPhoto();
    }

    /**
     * Shows the expense's photo if a path is set, decoding it as a file uri and printing any
     * failure. With no path it adopts an existing extensionless file named by the id, recording
     * its path, clearing the synced flag and saving the row before showing it.
     */
    private void tryPrintPhoto() {

        if (despesas.getFoto() != null){

            File photoFile = new File(despesas.getFoto());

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
            // For example, expense id 7 looks for Handover//Data//7.
            String  copyPath = "Handover//Data//" + despesas.getId();

            File storedCopy = new File(Environment.getExternalStorageDirectory(), copyPath);

            if (storedCopy.exists()){

                Uri copyUri = Uri.fromFile(storedCopy);

                despesas.setFoto(copyUri.getPath());
                despesas.setSynced(false);

                RuntimeExceptionDao<Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();
                despesaDao.update(despesas);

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
     * generateTmpFile also writes a relative name into the row before the camera runs. If the
     * capture is cancelled, onActivityResult puts back the photo the row had when the screen opened.
     */
    public void dispatchTakePictureIntent(View v) {
        lastFile = generateTmpFile();
        lastFile.getParentFile().mkdirs();
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // EXTRA_OUTPUT makes the camera write the full image to this file rather than returning a
        // thumbnail.
        uri = Uri.fromFile(lastFile);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);

        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
        }
    }

    /**
     * onActivityResult comes just before this, so the screen is redrawn from the row after each
     * camera return.
     */
    protected void onResume(){
        super.onResume();

        if (despesas != null)
            tryPrintPhoto();
    }

    protected void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        outState.putParcelable("uri", uri);
    }

    /**
     * Encodes the bitmap as PNG in Base64; null gives an empty string.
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
     * Shrinks each side to 30% with truncation, so 640x480 becomes 192x144, and returns a copy
     * decoded from PNG bytes. Null gives null, and a side under 4 pixels becomes 0, which
     * createScaledBitmap refuses.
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

    public File generateTmpFile(){
        String filename;

        // Id 7 stores 7-foto_despesa.jpg and saves the row at once, before any photo exists; the
        // returned File puts that same name under Handover//Data in external storage.
        despesas.setFoto(despesas.getId() + "-foto_despesa.jpg");

        RuntimeExceptionDao<Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();
        despesaDao.update(despesas);

        filename = "Handover//Data//" + despesas.getId() + "-foto_despesa.jpg";

        return  new File(Environment.getExternalStorageDirectory(), filename);
    }

    /**
     * With a non-empty capture, the bare name is replaced by the absolute path and the row is
     * saved before the upload starts and the result is returned. Without a capture the row is not
     * saved here, so it keeps what generateTmpFile or onActivityResult wrote.
     */
    public void finishPhoto(View v){

        if (lastFile == null && uri != null)
            lastFile = new File(uri.getPath());

        if (lastFile!=null && lastFile.length() > 0) {
            Log.d("Envio de Photo", lastFile.getAbsolutePath());

            RuntimeExceptionDao<Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();

            despesas.setFoto(lastFile.getAbsolutePath());

            despesaDao.update(despesas);

            asyncSendFile();

            Intent intent = getIntent();
            intent.putExtra("despesaPhoto", despesas);
            setResult(RESULT_OK, intent);
            finish();
        }else{
            Toast.makeText(getApplicationContext(), "Tire primeiro a foto ou volte.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * sendFile runs off the main thread; the result bundle always holds response true, so the
     * toast in onPostExecute appears only if ERR_MSG is set.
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
     * uri and lastFile refer to the same capture, so the uploaded file is the resized one. The
     * Retrofit call with a callback returns before the request ends; success deletes the capture
     * and clears lastFile.
     */
    void sendFile(){

        // Resizing in place overwrites the capture.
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

                // The capture stays on disk; the user is told, the same as in PhotoActivity.
                Toast.makeText(getApplicationContext(), "Não foi possível enviar a foto. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();

            }
        });

    }

    /**
     * In this class it is called only by changeSizePhoto, with the absolute capture path. It
     * writes PNG bytes and returns the path even if the write failed and was printed.
     */
    private String saveBitmap(Bitmap bitmap, String path){

        File file = new File(path).isAbsolute() ? new File(path) : new File(Environment.getExternalStorageDirectory(), path);

        try {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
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
     * Turns Base64 text back into a bitmap: an empty string or undecodable bytes give null, and a
     * null argument throws on equals.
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
     * Samples the capture down to the view for display only; unlike PhotoActivity it writes no
     * copy, and only clears the synced flag before saving the row.
     */
    private void setPic(String mCurrentPhotoPath) {

        int targetW = imageView.getWidth();
        int targetH = imageView.getHeight();

        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);
        long photoW = bmOptions.outWidth;
        long photoH = bmOptions.outHeight;
        // A view width or height of 0 (not laid out yet) leaves the photo unscaled. For example
        // 3000/600 gives 5, and inSampleSize then rounds down to 4.
        int scaleFactor = targetW > 0 && targetH > 0 ? (int) Math.min(photoW / targetW, photoH / targetH) : 1;

        bmOptions.inJustDecodeBounds = false;
        // A photo smaller than the view gives 0 here, which the decoder treats as 1.
        bmOptions.inSampleSize = scaleFactor;
        bmOptions.inPurgeable = true;

        Bitmap bitmap = BitmapFactory.decodeFile(mCurrentPhotoPath, bmOptions);

        imageView.setImageBitmap(bitmap);

        imageBitmap = bitmap;

        despesas.setSynced(false);

        RuntimeExceptionDao<Despesas, Integer> despesaDao = ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao();
        despesaDao.update(despesas);

    }

    /**
     * Shrinks the file only when its pixel count is at least twice the maxSizePhoto resource. With
     * a limit of 2,000,000, 3264x2448 is 7,990,272 pixels, the quotient 3 becomes inSampleSize 3,
     * the decoder rounds it to 2, and 1632x1224 is saved as PNG over the capture. A count below
     * twice the limit, or an unreadable file whose sizes are -1, leaves the file untouched.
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
     * Any result other than RESULT_OK, such as a cancel, takes the restoring branch below.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            // lastFile is rebuilt from uri when it is null, so the capture can be found again
            // after recreation (the instance state keeps uri).
            if (lastFile==null && uri != null)
                lastFile = new File(uri.getPath());

            if (lastFile != null){

                // Keeps uri pointing at lastFile, so sendFile resizes and uploads the same file.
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
        } else {
            // The path comes from the intent's extra, the object passed in, not from the row
            // reloaded in onCreate; the row is then saved with it.
            despesas.setFoto(((Despesas) getIntent().getSerializableExtra("despesas")).getFoto());
            ORMDBHelper.getHelper(getApplicationContext()).getDespesasDao().update(despesas);
        }
    }
}
