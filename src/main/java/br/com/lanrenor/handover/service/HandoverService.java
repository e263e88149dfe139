package br.com.lanrenor.handover.service;

import br.com.lanrenor.handover.bean.Corrida;
import br.com.lanrenor.handover.bean.DistMotoCorrida;
import br.com.lanrenor.handover.bean.Pessoa;
import br.com.lanrenor.handover.bean.Ponte;
import br.com.lanrenor.handover.bean.Rota;
import br.com.lanrenor.handover.bean.Visita;

import java.util.Collection;
import java.util.List;

import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;

public interface HandoverService{

    @GET("/handover/{tenant}/{user}/distmotocorr/{corrida}")
    DistMotoCorrida getDistMotoCorrida(@PathParam("tenant") String tenant, @PathParam("user") String user,
                                              @PathParam("corrida") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridasac")
    Collection<Corrida> getCorridasAceitas(@PathParam("tenant") String tenant, @PathParam("user") String user);

    @GET("/handover/{tenant}/{user}/corridasag")
    Collection<Corrida> getCorridasAgendadas(@PathParam("tenant") String tenant, @PathParam("user") String user);

    @GET("/handover/{tenant}/{user}/corridasdisp")
    Collection<Corrida> getCorridasDisponiveis(@PathParam("tenant") String tenant, @PathParam("user") String user);

    @GET("/handover/{tenant}/{user}/corridasaceita/{id}")
    Corrida getCorridaAceita(@PathParam("tenant") String tenant, @PathParam("user") String user, @PathParam("id") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridas/{id}")
    Corrida getCorridaResumido(@PathParam("tenant") String tenant, @PathParam("user") String user, @PathParam("id") int idCorrida);

    @GET("/handover/{tenant}/{user}/corridashist")
    Collection<Corrida> getHistoricoCorridas(@PathParam("tenant") String tenant, @PathParam("user") String user);

    @POST("/handover/{tenant}/{user}/setcorrida")
    void setCorrida(@PathParam("tenant") String tenant, @PathParam("user") String user, @Body Corrida corrida);

    @POST("/handover/{tenant}/{user}/setmotoristacorr")
    Response setMotoristaNaCorrida(@PathParam("tenant") String tenant, @PathParam("user") String user, @Body Corrida corrida);

    @GET("/handover/{tenant}/{user}/pessoa")
    Pessoa getPessoa(@PathParam("tenant") String tenant, @PathParam("user") String user);

    @POST("/handover/{tenant}/{user}/setpessoa")
    void setPessoa(@PathParam("tenant") String tenant, @PathParam("user") String user, @Body Pessoa pessoa);

    @GET("/handover/{tenant}/{user}/setpessoa/{status}")
    void setStatusPessoa(@PathParam("tenant") String tenant, @PathParam("user") String user, @PathParam("status") String status);

    @POST("/handover/{tenant}/{user}/status_tracker")
    void addCoordinates(@PathParam("tenant") String tenant, @PathParam("user") String user, Ponte ponte);

    @POST("/handover/{tenant}/{user}/rota")
    Rota getRota(@PathParam("tenant") String tenant, @PathParam("user") String user, @Body Corrida corrida);

    /**
     * This request takes no user argument even though the path contains {user}, and it sends a
     * body on a GET.
     */
    @GET("/handover/{tenant}/{user}/eventos")
    Collection<Visita> getEventosPorCorrida(@PathParam("tenant") String tenant, @Body Corrida corrida);

    @POST("/handover/{tenant}/{user}/visita")
    void setVisita(@PathParam("tenant") String tenant, @PathParam("user") String user, List<Visita> visitas);

}
