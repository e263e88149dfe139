/*
 * Declares the asynchronous Retrofit 1 form of the handover API: every method returns void and
 * takes a Callback as its last parameter, which is how Retrofit 1 tells an asynchronous call from
 * a blocking one. The request runs on Retrofit's executor, and the result, or a RetrofitError,
 * reaches the callback's success or failure method, on the main thread under Android. Paths start
 * at the host root under /TrackerTaxi/webapi/handover, with the tenant and user as path segments.
 * The multipart upload is the exception: it targets a servlet and sends the user as a form part.
 * Besides the ride, person, tracking and visit calls, it adds tokens, statements, file upload,
 * route closing, document status, forms and expenses.
 */
package br.com.lanrenor.handover.service.retrofit;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.Despesas;
import br.com.lanrenor.handover.bean.DespesasMotivo;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.Extrato;
import br.com.lanrenor.handover.bean.HToken;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Ponte;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.StatusDocumento;
import br.com.lanrenor.handover.bean.Visita;
import br.com.lanrenor.handover.bean.survey.Formulario;
import br.com.lanrenor.handover.bean.survey.FormularioAplicado;

import java.util.Collection;
import java.util.List;

import retrofit.Callback;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.Multipart;
import retrofit.http.POST;
import retrofit.http.Part;
import retrofit.http.Path;
import retrofit.mime.TypedFile;

public interface HandoverRetrofitService {

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridasac")
    void getCorridasAceitas(@Path("tenant") String tenant, @Path("user") String user, Callback<Collection<Corrida>> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridasag")
    void getCorridasAgendadas(@Path("tenant") String tenant, @Path("user") String user, Callback<Collection<Corrida>> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridasdisp")
    void getCorridasDisponiveis(@Path("tenant") String tenant, @Path("user") String user, Callback<Collection<Corrida>> cb);

    /**
     * The int id is written into the path, so id 7 requests .../corridasaceita/7.
     */
    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridasaceita/{id}")
    void getCorridaAceita(@Path("tenant") String tenant, @Path("user") String user, @Path("id") int idCorrida, Callback<Corrida> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridas/{id}")
    void getCorridaResumido(@Path("tenant") String tenant, @Path("user") String user, @Path("id") int idCorrida, Callback<Corrida> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/corridashist")
    void getHistoricoCorridas(@Path("tenant") String tenant, @Path("user") String user,Callback<Collection<Corrida>> cb);

    /**
     * Callback<Response> delivers the raw response without converting a body.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/setcorrida")
    void setCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida, Callback<Response> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/setmotoristacorr")
    void setMotoristaNaCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida, Callback<Response> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/pessoa")
    void getPessoa(@Path("tenant") String tenant, @Path("user") String user, Callback<Pessoa> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/setpessoa")
    void setPessoa(@Path("tenant") String tenant, @Path("user") String user, @Body Pessoa pessoa, Callback<Response> cb);

    /**
     * Changes state with a GET, with the status as a path segment.
     */
    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/setpessoa/{status}")
    void setStatusPessoa(@Path("tenant") String tenant, @Path("user") String user, @Path("status") String status,  Callback<Response> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/status_tracker")
    void addCoordinates(@Path("tenant") String tenant, @Path("user") String user, @Body Ponte ponte, Callback<Response> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/rota")
    void getRota(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida, Callback<Rota> cb);

    /**
     * Looks up the events with a POST so that the Corrida can travel as the body.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/eventos")
    void getEventosPorCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida, Callback<Collection<Visita>> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/visita")
    void setVisita(@Path("tenant") String tenant, @Path("user") String user, @Body List<Visita> visitas, Callback<Response> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/distmotocorr/{corrida}")
    void getDistMotoCorrida(@Path("tenant") String tenant, @Path("user") String user, @Path("corrida") int idCorrida, Callback<DistMotoCorrida> cb);

    /**
     * Posts an HToken and receives an HToken back from the same call.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/invista")
    void getToken(@Path("tenant") String tenant, @Path("user") String user, @Body HToken hToken, Callback<HToken> cb);

    /**
     * The body is just the Integer id, converted on its own rather than wrapped in an object.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/upinvista")
    void updateToken(@Path("tenant") String tenant, @Path("user") String user, @Body Integer id, Callback<Response> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/extrato")
    void getExtrato(@Path("tenant") String tenant, @Path("user") String user, Callback<Extrato> cb);

    /**
     * Multipart request: the tenant stays in the path, while the user and the TypedFile go as
     * separate parts; the TypedFile supplies both the file content and its MIME type.
     */
    @Multipart
    @POST("/TrackerTaxi/UploadFileServlet/{tenant}")
    void sendFile(@Path("tenant") String tenant, @Part("user") String user, @Part("file") TypedFile file, Callback<Response> cb);

    /**
     * Sends the finished Rota as the body; only the raw response comes back.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/finalizar_rota")
    void finalizarRota (@Path("tenant") String tenant, @Path("user") String user, @Body Rota rota, Callback<Response> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/status_documento")
    void getStatusDocumento(@Path("tenant") String tenant, @Path("user") String user, Callback<Collection<StatusDocumento>> cb);

    /**
     * Forms are fetched with a POST so the Visita can be sent as the body that selects them.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/formularios")
    void getFormularios(@Path("tenant") String tenant, @Path("user") String user, @Body Visita visita, Callback<Collection<Formulario>> cb);

    /**
     * The whole list is sent in one request body, so several applied forms go in a single call.
     */
    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/formulario_aplicado")
    void setFormularioAplicado(@Path("tenant") String tenant, @Path("user") String user, @Body List<FormularioAplicado> formulariosAplicados, Callback<Response> cb);

    @POST("/TrackerTaxi/webapi/handover/{tenant}/{user}/despesas")
    void addDespesas(@Path("tenant") String tenant, @Path("user") String user, @Body List<Despesas> despesas, Callback<Response> cb);

    @GET("/TrackerTaxi/webapi/handover/{tenant}/{user}/motivo_despesas")
    void getDespesaMotivo(@Path("tenant") String tenant, @Path("user") String user, Callback<Collection<DespesasMotivo>> cb);
}
