/*
 * Shows a drawable canvas over a vehicle picture and uploads the result. The intent supplies a
 * file base name, a target width and a vehicle type. onCreate loads the PNG previously saved under
 * that name in app storage, or the picture for the type if there is none or it cannot be read,
 * scales it to 95% of the width and hands it to the SurveyCanvas. addSignature copies the drawing,
 * writes it back under the same name and uploads it, so reopening with that name shows the last
 * drawing. The remaining helpers resize bitmaps and convert them to and from Base64 text.
 */
package br.com.lanrenor.handover;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.View;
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

public class CanvasActivity extends AppCompatActivity {

    private SurveyCanvas customCanvas;
    String nameCanvas;
    String tipo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.canvas);

        Intent intent = getIntent();
        nameCanvas = intent.getStringExtra("nameCanvas");
        // Defaults to 0 when absent, which makes the target width 0.
        int backwidth = intent.getIntExtra("width", 0);
        tipo = intent.getStringExtra("tipo");

        customCanvas = (SurveyCanvas) findViewById(R.id.canvas);
        String filename = nameCanvas + ".png";
        File file = new File(getFilesDir(), filename);
        Bitmap img;
        if (file.exists()) {
            Uri tmpuri = Uri.fromFile(file);
            try {
                img = MediaStore.Images.Media.getBitmap(getContentResolver(), tmpuri);

            } catch (Exception e) {
                img = vehicleBitmap(tipo);
                // Example with width 400: 400 - 400 * 0.05 = 380 pixels.
                customCanvas.setBitmap(setPic(img, (int) (backwidth - (backwidth * 0.05))));
            }
        } else {
            img = vehicleBitmap(tipo);
        }
        // The default bitmap is always the plain vehicle picture, whatever was loaded from the
        // file.
        customCanvas.setDefaultBitmap(setPic(vehicleBitmap(tipo), (int) (backwidth - (backwidth * 0.05))));
        customCanvas.setBitmap(setPic(img, (int) (backwidth - (backwidth * 0.05))));

    }

    public Bitmap vehicleBitmap(String key) {
        Bitmap res;
        // Switches on the tipo field, not on the key argument; "CR" and any other value give the
        // car picture, "MO" the motorbike.
        switch(tipo) {
            case "CR":
                res = BitmapFactory.decodeResource(getResources(), R.drawable.carro);
                break;
            case "MO":
                res = BitmapFactory.decodeResource(getResources(), R.drawable.moto);
                break;
            default:
                res = BitmapFactory.decodeResource(getResources(), R.drawable.carro);
                break;
        }
        return res;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        super.onCreateOptionsMenu(menu);
        return true;
    }

    public void clearSignature(View v) {
        customCanvas.clearCanvas();
        customCanvas.setFinishSignature(false);
    }

    public void addSignature(View v) {
        // An immutable ARGB_8888 copy, so later drawing on the canvas does not change what is
        // saved and sent.
        Bitmap tmpBitmap = customCanvas.getBitmap().copy(Bitmap.Config.ARGB_8888, false);
        sendFile(tmpBitmap);
        // Closes right after starting the upload; the callback still runs and shows failures
        // through the application context.
        finish();
    }
    
    void sendFile(final Bitmap bitmap) {
        
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .build();

        final HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);
        
        String filename = nameCanvas + ".png";
        // The file is saved before the upload, so it stays on the device even when sending fails.
        saveBitmap(bitmap, filename);
        File file = new File(getFilesDir(), filename);
        Log.d("Envio de Signature", file.getAbsolutePath());
        // Sent as a multipart file part together with the company key and the device IMEI.
        TypedFile typedFile = new TypedFile("multipart/form-data", file);
        
        Log.d("Envio de Signature", "Trying send...");
        service.sendFile(getString(R.string.db_company), Utils.getInstance().getImei(this), typedFile, new Callback<Response>() {
            @Override
            public void success(Response response, Response response2) {
                Log.d("Envio de canvas question", "Success");
            }

            @Override
            public void failure(RetrofitError error) {
                Log.d("Envio de canvas question", "Failure");
                if (error.getUrl() != null)
                    Log.d("Envio de canvas question", error.getUrl());
                if (error.getMessage() != null)
                    Log.d("Envio de canvas question", error.getMessage());
                Toast.makeText(getApplicationContext(), "Não foi possível enviar o desenho. Por favor, verifique a sua conexão e tente novamente.", Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Scales to targetW while keeping the aspect ratio. Example: 800x600 with targetW 380 gives
     * perc 0.475, so 380x285. The scaled image is then encoded to PNG and decoded again into a new
     * bitmap. Null input returns null.
     */
    public Bitmap setPic(Bitmap bitmap, int targetW) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Bitmap tmpBitmap = null;

        if (bitmap != null) {
            long photoW = bitmap.getWidth();

            double perc = (double) targetW / photoW;

            int w = Math.abs((int) (bitmap.getWidth() * perc));
            int h = Math.abs((int) (bitmap.getHeight() * perc));

            Bitmap resizedbitmap = Bitmap.createScaledBitmap(bitmap, w, h, true);

            resizedbitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);

            byte[] byteArray = baos.toByteArray();
            tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        return tmpBitmap;
    }


    private File saveBitmap(Bitmap bitmap, String filename) {
        File file = new File(getFilesDir(), filename);
        try
        {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // PNG is lossless, so the quality argument 0 does not degrade the image.
            bitmap.compress(Bitmap.CompressFormat.PNG, 0, stream);
            byte[] byteArray = stream.toByteArray();

            // openFileOutput writes into getFilesDir, the same directory as the returned File,
            // replacing any earlier file with that name.
            try (FileOutputStream outputStream = openFileOutput(filename, Context.MODE_PRIVATE)) {
                outputStream.write(byteArray);
            }
        }
        catch (Exception e)
        {
            // On a write error the stack trace is printed and the File is still returned, possibly
            // without the new content.
            e.printStackTrace();
        }
        return file;
    }

    /**
     * Width and height are scaled independently, so the aspect ratio can change: 200x100 to
     * 100x100 uses factors 0.5 and 1.0.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) /height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bm, 0, 0, width, height, matrix, false);
    }

    /**
     * Null gives an empty string; otherwise the PNG bytes in Base64, the inverse of
     * stringToBitmap.
     */
    public String bitmapToString(Bitmap bitmap){
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        String s = "";
        if (bitmap != null){
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
            s = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        }
        return s;
    }

    public Bitmap stringToBitmap(String base){
        Bitmap tmpBitmap = null;
        // The empty string maps to null, matching what bitmapToString returns for a null bitmap.
        if(!base.equals("")) {
            byte[] byteArray = Base64.decode(base, Base64.DEFAULT);
            tmpBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
        }
        return tmpBitmap;
    }
    
}
