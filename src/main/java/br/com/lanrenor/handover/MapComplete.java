/*
 * Shows the driving route from the device to a visit's address on a map and opens the follow-up
 * screens for that visit. onCreate reads the Visita and Rota extras, loads expense reasons from
 * the web service when the local table is empty, and wires the two buttons. initializeMap runs
 * from onCreate, onResume and the first onMapReady, but does map work only once googleMap is set:
 * it picks a start position, draws the route and subscribes to GPS fixes. onLocationChanged
 * follows the user unless a click or zoom change in the last 10 s set lastTouch, and
 * onActivityResult reloads the visit and closes the screen once it has a departure.
 */
package br.com.lanrenor.handover;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import br.com.lanrenor.handover.bean.DespesasMotivo;
import br.com.lanrenor.handover.bean.Documento;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusRegistrado;
import br.com.lanrenor.handover.bean.StatusTracker;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.service.retrofit.HandoverRetrofitService;
import br.com.lanrenor.handover.util.geo.GeoCoordinate;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.j256.ormlite.dao.RuntimeExceptionDao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.w3c.dom.Document;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class MapComplete extends Activity implements LocationListener, SensorEventListener, GoogleMap.OnMapClickListener, GoogleMap.OnCameraChangeListener,OnMapReadyCallback {
    Visita cliente;
    TextView enderecoCliente;
    LatLng posicaoCliente;
    Button registerVisit;
    Button registerReason;
    private GoogleMap googleMap;
    Polyline path;
    LocationManager locationManager;
    /**
     * Last known device position; it is the origin of the route that drawMarker's background task
     * requests.
     */
    LatLng currentPosition;
    Rota rota;
    Activity context;
    /**
     * Zoom applied by every camera move this class makes; onCameraChange keeps it in step with the
     * user's zoom.
     */
    float zoomSize;
    /**
     * Time in milliseconds of the last click or zoom change, with 0 meaning none yet;
     * onLocationChanged uses it to pause camera following.
     */
    long lastTouch;
    /**
     * Set after the first onMapReady so that later map deliveries do not start initializeMap
     * again.
     */
    boolean mapShowed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_view_n);

        Intent intent = getIntent();
        // Both extras are dereferenced by the click handlers and initializeMap without null
        // checks, so callers must supply "visita" and "rota".
        cliente = (Visita) intent.getSerializableExtra("visita");
        rota = (Rota) intent.getSerializableExtra("rota");

        posicaoCliente = null;
        // Starting zoom for the first camera animation and for location following, until the user
        // zooms.
        zoomSize = 18;
        lastTouch = 0;
        registerVisit = (Button) findViewById(R.id.buttonRegistrarVisita);
        registerReason = (Button) findViewById(R.id.buttonRegisterReason);
        enderecoCliente = (TextView) findViewById(R.id.destino);
        enderecoCliente.setText(cliente.getEndereco());
        context = this;

        ORMDBHelper databaseHelper = ORMDBHelper.getHelper(getApplicationContext());
        RuntimeExceptionDao<DespesasMotivo, Integer> despesasMotivoDao = databaseHelper.getDespesasMotivoDao();
        Log.d("DESPESA BANCO MOTIVO", "" + despesasMotivoDao.countOf());


        // Expense reasons are fetched only when the local table is empty; onLoadDespesasMotivo
        // shows a blocking progress dialog while it waits.
        if (despesasMotivoDao.countOf() == 0) {
            onLoadDespesasMotivo();
        }

        registerReason.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Expenses can be added only while the visit has no departure recorded in
                // getSaida.
                if (cliente.getSaida() != null) {
                    Toast.makeText(getApplicationContext(), "Atividade j\u00e1 encerrada. N\u00e3o \u00e9 poss\u00edvel gerar despesas.", Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(getApplicationContext(), Despesas.class);
                    intent.putExtra("visita", cliente);
                    startActivityForResult(intent, 0);
                }
            }
        });
        registerReason.setVisibility(View.GONE);

        registerVisit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The visit is reloaded from the local database so that arrival and documents
                // saved by other screens are seen; if no row matches the id, the copy from the
                // intent is used.
                ORMDBHelper databaseHelper = ORMDBHelper.getHelper(getApplicationContext());
                RuntimeExceptionDao<Visita, Integer> visitaDao = databaseHelper.getVisitaDao();
                QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();

                RuntimeExceptionDao<Documento, Integer> documentoDao = databaseHelper.getDocumentoDao();
                QueryBuilder<Documento, Integer> queryDocumentoBuilder = documentoDao.queryBuilder();

                RuntimeExceptionDao<StatusRegistrado, Integer> statusRegistradoDao = databaseHelper.getStatusRegistradoDao();
                QueryBuilder<StatusRegistrado, Integer> queryStatusRegistradoBuilder = statusRegistradoDao.queryBuilder();

                Visita clienteDB = null;
                try {
                    clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());

                    if (clienteDB == null) {
                        clienteDB = cliente;
                    }

                    // Documents come ordered by id, and each one gets its status entries ordered
                    // by timestamp.
                    List<Documento> documentos = documentoDao.query(queryDocumentoBuilder.orderBy("id", true).where().eq("visita", cliente.getId()).prepare());
                    clienteDB.setDocumentos(documentos);

                    for (Documento doc : clienteDB.getDocumentos()) {
                        List<StatusRegistrado> status = statusRegistradoDao.query(queryStatusRegistradoBuilder.orderBy("timestamp", true).where().eq("documento", doc.getId()).prepare());
                        doc.setStatus(status);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                cliente = clienteDB;

                // && binds tighter than ||, so the survey path is taken when the role id is 2 or
                // the visit has an event above 0; for example role 1 with evento 3 still goes to
                // the survey. All other cases open VisitaFragment.
                if (rota.getIdFuncaoPessoa() != null && rota.getIdFuncaoPessoa() == 2 || cliente.getEvento() > 0) {

                    final Intent intent = new Intent(getApplicationContext(), VisitaSurveyActivity.class);

                    // With an arrival already recorded the survey opens directly; otherwise the
                    // user is asked whether to record the arrival first.
                    if (cliente.getChegada() != null) {
                        intent.putExtra("visita", cliente);

                        startActivityForResult(intent, 0);
                    } else {
                        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // "Sim" records the arrival, and registrarChegada opens
                                        // the survey itself once it succeeds; "Não" opens the
                                        // survey without an arrival.
                                        registrarChegada(cliente, context, VisitaSurveyActivity.class);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        intent.putExtra("visita", cliente);
                                        startActivityForResult(intent, 0);
                                        break;
                                }
                            }
                        };

                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setPositiveButton("Sim", dialogClickListener)
                                .setNegativeButton("N\u00e3o", dialogClickListener);

                        builder.setMessage("Registrar chegada no cliente?").show();
                    }
                } else {
                    Intent intent = new Intent(getApplicationContext(), VisitaFragment.class);
                    intent.putExtra("visita", cliente);
                    startActivityForResult(intent, 0);
                }
            }
        });

        initializeMap();

    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeMap();

    }

    @Override
    protected void onPause() {
        super.onPause();
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = this.getApplicationContext().checkCallingOrSelfPermission(permission);
        // locationManager is only set once the map has been ready
        if (res == PackageManager.PERMISSION_GRANTED && locationManager != null) {
            locationManager.removeUpdates(this);
        }
    }

    /**
     * Geocodes the visit address, asking for up to 5 matches and using only the first one. Returns
     * null when nothing matches or the lookup throws IOException.
     */
    LatLng getGeoReference() {
        Geocoder coder = new Geocoder(this);
        List<Address> address;
        LatLng reference;
        try {
            address = coder.getFromLocationName(cliente.getEndereco(), 5);
            if (address == null || (address != null && address.size() == 0)) {
                return null;

            }
            Address location = address.get(0);
            reference = new LatLng(location.getLatitude(), location.getLongitude());
        } catch (IOException e) {
            e.printStackTrace();
            reference = null;
        }
        return reference;
    }

    /**
     * Requests the map and, once it is available, centers it on the current position
     * and starts listening for location updates.
     */
    private void initializeMap() {
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = this.getApplicationContext().checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED) {

            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapCompleteFragment);
            // getMapAsync calls onMapReady later; until then googleMap is null and the block below
            // is skipped.
            mapFragment.getMapAsync(this);


            // Element 0 of the coordinate array is used as latitude and element 1 as longitude.
            if (cliente.getCoordenada() != null) {
                Log.d("Coordenada", cliente.getCoordenada().getCoordinates()[0] + " " + cliente.getCoordenada().getCoordinates()[1]);
                posicaoCliente = new LatLng(cliente.getCoordenada().getCoordinates()[0], cliente.getCoordenada().getCoordinates()[1]);
            } else {
                // Without a stored coordinate the address is geocoded; if that also fails,
                // posicaoCliente stays null and no route or marker is drawn.
                posicaoCliente = getGeoReference();
            }
            if (googleMap != null) {
                googleMap.setMyLocationEnabled(true);
                locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // getBestProvider returns null when no enabled provider matches (location off).
                // Then there is no last location from it and the stored position below is used.
                String provider = locationManager.getBestProvider(criteria, true);
                Log.d("Checkando GPS BP", String.valueOf(provider));
                Location myLocation = provider == null ? null : locationManager.getLastKnownLocation(provider);
                Log.d("Checkando GPS", String.valueOf(myLocation));
                if (myLocation == null) {
                    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    // The position saved in preferences is used only when both latitude and
                    // longitude are non-zero, so a stored 0 in either one counts as no position.
                    if (sharedPreferences.getFloat("previousLatitude", 0) != 0 && sharedPreferences.getFloat("previousLongitude", 0) != 0) {
                        myLocation = new Location(LocationManager.GPS_PROVIDER);
                        myLocation.setLatitude(sharedPreferences.getFloat("previousLatitude", 0));
                        myLocation.setLongitude(sharedPreferences.getFloat("previousLongitude", 0));

                    }
                }
                if (myLocation != null) {
                    currentPosition = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(currentPosition, zoomSize), 3000, null);
                    // The route and marker need the destination, so only the camera moves when
                    // posicaoCliente is unknown.
                    if (posicaoCliente != null) {
                        drawMarker(myLocation);
                    }
                }
                Log.d("Setar Location Update", "SetandoLocationManager");
                // Fixes are requested from the GPS provider whatever provider was chosen above. A
                // minimum time and distance of 0 deliver every fix, and onPause removes the
                // subscription.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
                googleMap.setOnMapClickListener(this);
                googleMap.setOnCameraChangeListener(this);
            }
        }
    }

    /**
     * Downloads the expense reasons for this company and device and stores them locally. The
     * progress dialog is closed from the callback.
     */
    void onLoadDespesasMotivo() {
        final ProgressDialog dialog = ProgressDialog.show(MapComplete.this, "", "Loading. Please wait...", true);

        // Dates from the service are parsed in the yyyy-MM-dd'T'HH:mm:ss pattern.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        OkHttpClient okHttpClient = new OkHttpClient();
        // Read and connect timeouts of 120 seconds each.
        okHttpClient.setReadTimeout(120, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(120, TimeUnit.SECONDS);

        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(getString(R.string.webservice_name))
                .setConverter(new GsonConverter(gson))
                .setClient(new OkClient(okHttpClient))
                .build();

        HandoverRetrofitService service = restAdapter.create(HandoverRetrofitService.class);

        // The company string and the device IMEI are passed to the service; Retrofit delivers the
        // callback on the main thread.
        service.getDespesaMotivo(getString(R.string.db_company), Utils.getInstance().getImei(getApplicationContext()), new Callback<Collection<DespesasMotivo>>() {

            @Override
            public void success(Collection<DespesasMotivo> motivos, Response response) {

                ORMDBHelper databaseHelper = ORMDBHelper.getHelper(getApplicationContext());
                RuntimeExceptionDao<DespesasMotivo, Integer> despesasMotivoDao = databaseHelper.getDespesasMotivoDao();

                for (DespesasMotivo motivo : motivos) {
                    // createIfNotExists leaves rows whose id already exists untouched, so a
                    // repeated download adds no duplicates.
                    despesasMotivoDao.createIfNotExists(motivo);
                    Log.d("DESPESAS MOTIVO ENTROU", motivo.getNome());
                    dialog.dismiss();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                dialog.dismiss();
                Log.d("DESPESAS MOTIVO ERROR", "Falha");
                if (error.getMessage() != null) {
                    Log.d("DESPESAS MOTIVO ERROR", error.getMessage());
                }
            }
        });
    }

    /**
     * Clears every marker and polyline from the map, then adds the destination marker at once. The
     * red route line is added later, when the directions request finishes.
     */
    private void drawMarker(Location location) {
        googleMap.clear();
        currentPosition = new LatLng(location.getLatitude(), location.getLongitude());

        // Directions are fetched off the main thread. The current position and posicaoCliente are
        // read when the task runs, not when it is created.
        new AsyncTask<Void, Void, Document>() {
            GMapV2Direction md = new GMapV2Direction();

            @Override
            protected Document doInBackground(Void... params) {
                return md.getDocument(currentPosition, posicaoCliente, "driving");

            }

            @Override
            protected void onPostExecute(Document result) {
                super.onPostExecute(result);
                if (result != null) {
                    PolylineOptions rectLine = new PolylineOptions().width(6).color(Color.RED);
                    for (LatLng point : md.getDirection(result)) {
                        rectLine.add(point);
                    }

                    // Any route line already drawn is removed before the new one is added, so only
                    // one stays on the map.
                    if (path != null) {
                        path.remove();
                    }
                    if (googleMap != null) {
                        path = googleMap.addPolyline(rectLine);
                    } else {
                        Log.d("MapComplete", "map is null");
                    }
                }
            }
        }.execute();
        // Needs posicaoCliente to be non-null; the only caller checks this first.
        googleMap.addMarker(new MarkerOptions().position(posicaoCliente).title(cliente.getNome()));
    }

    @Override
    public void onLocationChanged(Location location) {
        Log.d("Last click difference", Long.toString(System.currentTimeMillis() - lastTouch));
        Log.d("Zoom Size", Float.toString(zoomSize));
        // The camera follows only when no interaction has been recorded or the last one is more
        // than 10000 ms old. For example, after a click at time t, a fix at t+4000 is ignored and
        // a fix at t+12000 moves the camera.
        if (lastTouch == 0 || System.currentTimeMillis() - lastTouch > 10000) {
            currentPosition = new LatLng(location.getLatitude(), location.getLongitude());
            // The camera keeps the current zoom and turns to the fix's bearing, so the map faces
            // the direction of travel.
            CameraPosition currentPlace = new CameraPosition.Builder()
                    .target(currentPosition).bearing(location.getBearing()).zoom(zoomSize).build();
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(currentPlace));

            Log.d("Location Changed", Double.toString(location.getBearing()));
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {

    }

    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        // Only a zoom change counts as interaction. Panning alone does not, and the camera moves
        // made by this class keep zoomSize, so they do not reset the timer.
        if (cameraPosition.zoom != zoomSize) {
            lastTouch = System.currentTimeMillis();
        }
        zoomSize = cameraPosition.zoom;
        Log.d("New Zoom", Float.toString(zoomSize));
    }

    @Override
    public void onMapClick(LatLng latLng) {
        lastTouch = System.currentTimeMillis();
        Log.d("Clicked", Long.toString(lastTouch));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The visit is reloaded because the child screen may have changed it. The documents are
        // taken from the current copy, since this query does not load them.
        if (resultCode == RESULT_OK && cliente != null) {
            ORMDBHelper databaseHelper = ORMDBHelper.getHelper(getApplicationContext());
            RuntimeExceptionDao<Visita, Integer> visitaDao = databaseHelper.getVisitaDao();
            QueryBuilder<Visita, Integer> queryVisitaBuilder = visitaDao.queryBuilder();

            Visita clienteDB = null;
            try {
                clienteDB = visitaDao.queryForFirst(queryVisitaBuilder.where().eq("id", cliente.getId()).prepare());
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (clienteDB == null) {
                clienteDB = cliente;
            }
            clienteDB.setDocumentos(cliente.getDocumentos());
            cliente = clienteDB;

            // Once the visit has a departure, this screen returns RESULT_OK to its caller and
            // closes.
            if (cliente.getSaida() != null) {
                this.setResult(RESULT_OK);
                finish();
            }
        }
    }

    /**
     * Records the arrival at a visit using the last tracked position saved in preferences, stores
     * it, and opens target for the visit with a result expected by context. Without a saved
     * timestamp and tracker, it shows the "unknown location" message and changes nothing.
     */
    static void registrarChegada(Visita cliente, Activity context, Class target) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        if (sharedPreferences.getLong("previousTimestamp", 0) != 0 && !sharedPreferences.getString("statusTracker", "default").equals("default")) {
            // elapsedTime and SystemClock.elapsedRealtime both count from boot, so they are
            // measured on the same clock; a stored 0 skips the age check.
            long trustedElapsedTime = sharedPreferences.getLong("elapsedTime", 0);
            long currentTime = SystemClock.elapsedRealtime();
            if (trustedElapsedTime > 0 && (currentTime - trustedElapsedTime) > R.integer.delay_indefinido) {
                Toast.makeText(context.getApplicationContext(), "Localiza\u00e7\u00e3o desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
            } else {
                Gson gson = new Gson();
                // The tracker is stored as JSON in preferences and rebuilt with Gson. Its point
                // becomes both the arrival data and the origin of the distance.
                StatusTracker statusTracker = gson.fromJson(sharedPreferences.getString("statusTracker", "default"), StatusTracker.class);
                GeoCoordinate pontoLocal = new GeoCoordinate(statusTracker.getPoint().getLatitude(), statusTracker.getPoint().getLongitude());
                // The computed distance is only logged and never blocks the arrival; a visit without
                // a coordinate (one placed only by geocoding) logs 0.
                GeoCoordinate destino = cliente.getCoordenada() == null ? pontoLocal : new GeoCoordinate(cliente.getCoordenada().getLatitude(), cliente.getCoordenada().getLongitude());

                double distancia = pontoLocal.distanceInM(destino);
                Log.d("DistanciaTeste", distancia + "");
                Toast.makeText(context.getApplicationContext(), "Atividade iniciada", Toast.LENGTH_LONG).show();
                // The arrival is marked unsynced and written to the local database before the next
                // screen opens, so it is kept even if that screen fails.
                cliente.setChegada(statusTracker);
                cliente.setSynced(false);

                ORMDBHelper databaseHelper = ORMDBHelper.getHelper(context.getApplicationContext());
                RuntimeExceptionDao<Visita, Integer> visitaDao = databaseHelper.getVisitaDao();
                visitaDao.update(cliente);
                Intent intent = new Intent(context.getApplicationContext(), target);
                intent.putExtra("visita", cliente);
                context.startActivityForResult(intent, 0);
            }
        } else {
            Toast.makeText(context.getApplicationContext(), "Localiza\u00e7\u00e3o desconhecida, aguarde por favor e tente novamente", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is kept for initializeMap, drawMarker and the camera listeners.
        this.googleMap = googleMap;

        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        int res = this.getApplicationContext().checkCallingOrSelfPermission(permission);
        if (res == PackageManager.PERMISSION_GRANTED){
            // The my-location layer is switched on only when fine location permission is granted.
            this.googleMap.setMyLocationEnabled(true);
        }

        // The flag lets only the first map delivery run initializeMap from here. Later resumes go
        // through onResume instead.
        if (!mapShowed){
            initializeMap();
            mapShowed = true;
        }
    }
}
