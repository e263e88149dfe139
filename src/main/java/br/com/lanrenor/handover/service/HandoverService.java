/*
 * Declares a synchronous Retrofit 1 API for rides, the user's person record, tracking points,
 * routes and visits; a RestAdapter creates the implementation and resolves each relative path
 * against its endpoint. Every path carries the tenant and user as its first two segments. Each
 * call blocks the calling thread until the response arrives. It then returns either the body
 * converted to the declared type or, where Response is declared, the raw response, so on Android
 * these calls have to run off the main thread. Failures come back as a thrown RetrofitError rather
 * than as a return value.
 */
package br.com.lanrenor.handover.service;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Ponte;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.Visita;

import java.util.Collection;
import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public interface HandoverService{

    /**
     * The ride id fills the path segment named corrida, so a call with 42 requests
     * .../distmotocorr/42.
     */
    @GET("/handover/{tenant}/{user}/distmotocorr/{corrida}")
    DistMotoCorrida getDistMotoCorrida(@Path("tenant") String tenant, @Path("user") String user,
                                              @Path("corrida") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridasac")
    Collection<Corrida> getCorridasAceitas(@Path("tenant") String tenant, @Path("user") String user);

    @GET("/handover/{tenant}/{user}/corridasag")
    Collection<Corrida> getCorridasAgendadas(@Path("tenant") String tenant, @Path("user") String user);

    @GET("/handover/{tenant}/{user}/corridasdisp")
    Collection<Corrida> getCorridasDisponiveis(@Path("tenant") String tenant, @Path("user") String user);

    @GET("/handover/{tenant}/{user}/corridasaceita/{id}")
    Corrida getCorridaAceita(@Path("tenant") String tenant, @Path("user") String user, @Path("id") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridas/{id}")
    Corrida getCorridaResumido(@Path("tenant") String tenant, @Path("user") String user, @Path("id") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridashist")
    Collection<Corrida> getHistoricoCorridas(@Path("tenant") String tenant, @Path("user") String user);

    /**
     * Returns the raw Response, so no body is converted; the caller reads the status and body
     * itself.
     */
    @POST("/handover/{tenant}/{user}/setcorrida")
    Response setCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida);

    @POST("/handover/{tenant}/{user}/setmotoristacorr")
    Response setMotoristaNaCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida);

    @GET("/handover/{tenant}/{user}/pessoa")
    Pessoa getPessoa(@Path("tenant") String tenant, @Path("user") String user);

    @POST("/handover/{tenant}/{user}/setpessoa")
    Response setPessoa(@Path("tenant") String tenant, @Path("user") String user, @Body Pessoa pessoa);

    /**
     * A GET that carries the new status as a path segment instead of in a body.
     */
    @GET("/handover/{tenant}/{user}/setpessoa/{status}")
    Response setStatusPessoa(@Path("tenant") String tenant, @Path("user") String user, @Path("status") String status);

    @POST("/handover/{tenant}/{user}/status_tracker")
    Response addCoordinates(@Path("tenant") String tenant, @Path("user") String user, @Body Ponte ponte);

    /**
     * Uses POST even though it only fetches a route, because the Corrida has to travel as the
     * request body.
     */
    @POST("/handover/{tenant}/{user}/rota")
    Rota getRota(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida);

    /**
     * Looks up the events with a POST so that the Corrida can travel as the body.
     */
    @POST("/handover/{tenant}/{user}/eventos")
    Collection<Visita> getEventosPorCorrida(@Path("tenant") String tenant, @Path("user") String user, @Body Corrida corrida);

    /**
     * The whole list goes in one request body, so several visits are sent in a single call.
     */
    @POST("/handover/{tenant}/{user}/visita")
    Response setVisita(@Path("tenant") String tenant, @Path("user") String user, @Body List<Visita> visitas);

}
