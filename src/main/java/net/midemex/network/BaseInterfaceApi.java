/*
 * Declares the Retrofit endpoints. Each one POSTs a generic request envelope to one .asmx path
 * under the client's base URL and expects a generic response envelope back. Every endpoint uses
 * the same envelope types, so only the path selects the service. The body is written as XML by the
 * converter that the Retrofit builder supplies.
 */
package net.midemex.network;

import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.response.generic.GenericResponseEnvelope;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface BaseInterfaceApi {

    /**
     * The XML content type with UTF-8 is declared on each method, so a new endpoint needs the same
     * header. The path has no leading slash, so it resolves beneath the base URL, which Retrofit
     * requires to end in a slash.
     */
    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("Ws.asmx")
    Call<GenericResponseEnvelope> requestWS(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsAtesto.asmx")
    Call<GenericResponseEnvelope> requestWsAtesto(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsCartaoCredito.asmx")
    Call<GenericResponseEnvelope> requestWsCartaoCredito(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsConta.asmx")
    Call<GenericResponseEnvelope> requestWsConta(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsNFinalizado.asmx")
    Call<GenericResponseEnvelope> requestWsNFinalizado(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsPreAut.asmx")
    Call<GenericResponseEnvelope> requestWsPreAut(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsRepositorio.asmx")
    Call<GenericResponseEnvelope> requestWsRepositorio(
            @Body RequestGenericEnvelope requestBody
    );

    @Headers({"Content-Type: text/xml;charset=UTF-8"})
    @POST("WsTerminal.asmx")
    Call<GenericResponseEnvelope> requestWsTerminal(
            @Body RequestGenericEnvelope requestBody
    );
}
