/*
 * Builds outgoing request envelopes and also serves as the target for a reply carrying a status, a
 * message, an aux value and up to three ids. Every public method creates a fresh
 * RequestGenericBody, assigns a new RequestGenericModel to one of its fields, and passes the
 * caller's map, that body and that model to genericRequest. genericRequest turns the map into a
 * <data> XML string through mapToXMLString, copies any imData entry onto the model, sets the
 * namespace and wraps the body in a new envelope. The imData field is the one piece of state
 * shared between these steps: mapToXMLString resets and fills it, and genericRequest reads it
 * straight afterwards.
 */
package net.midemex.model;

import java.util.Map;

import net.midemex.request.generic.RequestGenericBody;
import net.midemex.request.generic.RequestGenericEnvelope;
import net.midemex.request.generic.RequestGenericModel;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Non-strict matching makes the deserializer skip reply elements that have no field here instead
 * of failing, so a larger reply still fills just these six values.
 */
@Root(strict = false)
public class GenericModel {
    /**
     * Every element is optional: a reply without it leaves the field null instead of raising an
     * error, so null here means the element was absent.
     */
    @Element(name = "Status", required = false)
    public String status;
    @Element(name = "Msg", required = false)
    public String msg;
    @Element(name = "Aux", required = false)
    public String aux;
    /**
     * Ids are kept as text exactly as received; nothing in this class parses them into numbers.
     */
    @Element(name = "Id", required = false)
    public String id;
    @Element(name = "Id2", required = false)
    public String id2;
    @Element(name = "Id3", required = false)
    public String id3;

    /**
     * Carries no element annotation, so the XML reader leaves it alone. It holds the "imData"
     * value from the most recent map passed to mapToXMLString, or "" when that map had none, and
     * it keeps that value after the request is built.
     */
    public String imData = "";

    /**
     * Template for every request method below: a new body and model on each call, so envelopes
     * never share them, and only this method's field of the body is assigned here; the body's
     * other fields keep whatever RequestGenericBody gives them.
     */
    public RequestGenericEnvelope loginAnonimo(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.loginAnonimoModel = new RequestGenericModel();
        return genericRequest(map, body, body.loginAnonimoModel);
    }

    /**
     * Identical steps to loginAnonimo; for the same map the only difference between the two
     * envelopes is the body field filled, here loginModel.
     */
    public RequestGenericEnvelope login(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.loginModel = new RequestGenericModel();
        return genericRequest(map, body, body.loginModel);
    }

    public RequestGenericEnvelope getAtendimentoCategoria(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.categoryModel = new RequestGenericModel();
        return genericRequest(map, body, body.categoryModel);
    }

    public RequestGenericEnvelope reenviarEmailConfirmacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.confirmationModel = new RequestGenericModel();
        return genericRequest(map, body, body.confirmationModel);
    }

    public RequestGenericEnvelope esqueceuaSenha(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.forgotModel = new RequestGenericModel();
        return genericRequest(map, body, body.forgotModel);
    }

    public RequestGenericEnvelope criaUsuario(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerModel = new RequestGenericModel();
        return genericRequest(map, body, body.registerModel);
    }

    public RequestGenericEnvelope getAPPParamIni(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.paramIniModel = new RequestGenericModel();
        return genericRequest(map, body, body.paramIniModel);
    }

    public RequestGenericEnvelope reqMotoPosicao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.reqMotoModel = new RequestGenericModel();
        return genericRequest(map, body, body.reqMotoModel);
    }

    public RequestGenericEnvelope getFormaPagamento(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.paymentModel = new RequestGenericModel();
        return genericRequest(map, body, body.paymentModel);
    }

    public RequestGenericEnvelope listaCorridaFavorito(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.favoritesModel = new RequestGenericModel();
        return genericRequest(map, body, body.favoritesModel);
    }

    /**
     * The filled field is loginDataModel, whose name does not echo the method name; when tracing
     * which body field a request uses, follow the assignment rather than the method name.
     */
    public RequestGenericEnvelope carregaVariaveis(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.loginDataModel = new RequestGenericModel();
        return genericRequest(map, body, body.loginDataModel);
    }

    public RequestGenericEnvelope listaPessoaAutorizacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.autorizationsModel = new RequestGenericModel();
        return genericRequest(map, body, body.autorizationsModel);
    }

    public RequestGenericEnvelope getAtendimentoPreferencia(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.preferencesModel = new RequestGenericModel();
        return genericRequest(map, body, body.preferencesModel);
    }

    public RequestGenericEnvelope getMenu(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.menuModel = new RequestGenericModel();
        return genericRequest(map, body, body.menuModel);
    }

    public RequestGenericEnvelope listaCorridaEmAndamento(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.ridesModel = new RequestGenericModel();
        return genericRequest(map, body, body.ridesModel);
    }

    public RequestGenericEnvelope getCorridaEmAndamento(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.inProgressModel = new RequestGenericModel();
        return genericRequest(map, body, body.inProgressModel);
    }

    public RequestGenericEnvelope registraAcesso(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerAccess = new RequestGenericModel();
        return genericRequest(map, body, body.registerAccess);
    }

    public RequestGenericEnvelope getLoginApp(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.loginApp = new RequestGenericModel();
        return genericRequest(map, body, body.loginApp);
    }

    public RequestGenericEnvelope registrarCorrida(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.requestRide = new RequestGenericModel();
        return genericRequest(map, body, body.requestRide);
    }

    public RequestGenericEnvelope getTipoCorridaCancelamento(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.cancelOptions = new RequestGenericModel();
        return genericRequest(map, body, body.cancelOptions);
    }

    public RequestGenericEnvelope listaCorridaAgendada(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.scheduledRides = new RequestGenericModel();
        return genericRequest(map, body, body.scheduledRides);
    }

    public RequestGenericEnvelope getCorridaDetalhe(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.rideDetails = new RequestGenericModel();
        return genericRequest(map, body, body.rideDetails);
    }

    public RequestGenericEnvelope corridaTrocaStatus(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.changeStatus = new RequestGenericModel();
        return genericRequest(map, body, body.changeStatus);
    }

    public RequestGenericEnvelope listaCorridaAtividade(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.rideActivity = new RequestGenericModel();
        return genericRequest(map, body, body.rideActivity);
    }

    public RequestGenericEnvelope loadMsgChat(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.msgChat = new RequestGenericModel();
        return genericRequest(map, body, body.msgChat);
    }

    public RequestGenericEnvelope registraMsgApp(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerChatMsg = new RequestGenericModel();
        return genericRequest(map, body, body.registerChatMsg);
    }

    public RequestGenericEnvelope getItemAvaliacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getItemRating = new RequestGenericModel();
        return genericRequest(map, body, body.getItemRating);
    }

    public RequestGenericEnvelope registraCorridaItemAvaliacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerRating = new RequestGenericModel();
        return genericRequest(map, body, body.registerRating);
    }

    public RequestGenericEnvelope listaCorridaConcluida(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.completedModel = new RequestGenericModel();
        return genericRequest(map, body, body.completedModel);
    }

    public RequestGenericEnvelope getGeocode(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getGeocode = new RequestGenericModel();
        return genericRequest(map, body, body.getGeocode);
    }

    public RequestGenericEnvelope getValidaContrato(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.validContract = new RequestGenericModel();
        return genericRequest(map, body, body.validContract);
    }

    /**
     * Fills getFormAutorizations, not a field named after this method.
     */
    public RequestGenericEnvelope getDetCorridaAutorizacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getFormAutorizations = new RequestGenericModel();
        return genericRequest(map, body, body.getFormAutorizations);
    }

    public RequestGenericEnvelope listaAutorizadoClassificador(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listClassificator = new RequestGenericModel();
        return genericRequest(map, body, body.listClassificator);
    }

    public RequestGenericEnvelope getLoadDadoPessoal(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.personalData = new RequestGenericModel();
        return genericRequest(map, body, body.personalData);
    }

    public RequestGenericEnvelope salvarDadoPessoal(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.savePersonalData = new RequestGenericModel();
        return genericRequest(map, body, body.savePersonalData);
    }

    /**
     * The image travels like any other map value, written through String.valueOf and escaped
     * inside <data>, so the caller must already hold it as text.
     */
    public RequestGenericEnvelope salvarImagemBanco(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.saveImageProfile = new RequestGenericModel();
        return genericRequest(map, body, body.saveImageProfile);
    }

    public RequestGenericEnvelope alterarSenhaAutorizacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.changePassword = new RequestGenericModel();
        return genericRequest(map, body, body.changePassword);
    }

    public RequestGenericEnvelope alterarSenhaPortal(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.changePasswordPortal = new RequestGenericModel();
        return genericRequest(map, body, body.changePasswordPortal);
    }

    public RequestGenericEnvelope getTaximetroValorEstimado(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.estimatedRate = new RequestGenericModel();
        return genericRequest(map, body, body.estimatedRate);
    }

    public RequestGenericEnvelope salvarPessoaCorridaFavorito(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.saveFavorite = new RequestGenericModel();
        return genericRequest(map, body, body.saveFavorite);
    }

    public RequestGenericEnvelope delPessoaCorridaFavorito(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.delFavorite = new RequestGenericModel();
        return genericRequest(map, body, body.delFavorite);
    }

    public RequestGenericEnvelope registra(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerCard = new RequestGenericModel();
        return genericRequest(map, body, body.registerCard);
    }

    public RequestGenericEnvelope listaCartaoCredito(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listCard = new RequestGenericModel();
        return genericRequest(map, body, body.listCard);
    }

    public RequestGenericEnvelope apaga(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.removeCard = new RequestGenericModel();
        return genericRequest(map, body, body.removeCard);
    }

    public RequestGenericEnvelope listaRCProximo(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listRCNear = new RequestGenericModel();
        return genericRequest(map, body, body.listRCNear);
    }

    public RequestGenericEnvelope listaRCTodos(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listRCAll = new RequestGenericModel();
        return genericRequest(map, body, body.listRCAll);
    }

    /**
     * Fills listRCDetails, not a field named after this method.
     */
    public RequestGenericEnvelope getDetEmpresaTaxi(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listRCDetails = new RequestGenericModel();
        return genericRequest(map, body, body.listRCDetails);
    }

    /**
     * Like every method here, it sends nothing itself and only returns the envelope for the caller
     * to transmit.
     */
    public RequestGenericEnvelope registraJBCon(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerJabberId = new RequestGenericModel();
        return genericRequest(map, body, body.registerJabberId);
    }

    public RequestGenericEnvelope getListaPais(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getCountries = new RequestGenericModel();
        return genericRequest(map, body, body.getCountries);
    }

    /**
     * getAttest is also the field filled by getListaNFinalizadas and getLista, so for the same map
     * these three methods build identical envelopes.
     */
    public RequestGenericEnvelope getListaAtesto(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getAttest = new RequestGenericModel();
        return genericRequest(map, body, body.getAttest);
    }

    public RequestGenericEnvelope listaCampoClassificador(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listClassficatorFields = new RequestGenericModel();
        return genericRequest(map, body, body.listClassficatorFields);
    }

    public RequestGenericEnvelope atestoAprova(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.approveAttest = new RequestGenericModel();
        return genericRequest(map, body, body.approveAttest);
    }

    public RequestGenericEnvelope getListaTipoAtestoReprova(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getListReprove = new RequestGenericModel();
        return genericRequest(map, body, body.getListReprove);
    }

    public RequestGenericEnvelope atestoReprova(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.attestReprove = new RequestGenericModel();
        return genericRequest(map, body, body.attestReprove);
    }

    public RequestGenericEnvelope getListaPessoaCampoListagemCorrida(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getListRideFields = new RequestGenericModel();
        return genericRequest(map, body, body.getListRideFields);
    }

    /**
     * Uses the getAttest field exactly like getListaAtesto; the envelope differs from that request
     * only through the map contents.
     */
    public RequestGenericEnvelope getListaNFinalizadas(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getAttest = new RequestGenericModel();
        return genericRequest(map, body, body.getAttest);
    }

    /**
     * Also fills getAttest, making it the third method that builds the same envelope shape as
     * getListaAtesto.
     */
    public RequestGenericEnvelope getLista(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getAttest = new RequestGenericModel();
        return genericRequest(map, body, body.getAttest);
    }

    public RequestGenericEnvelope preAutAprova(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.preAutApprove = new RequestGenericModel();
        return genericRequest(map, body, body.preAutApprove);
    }

    public RequestGenericEnvelope getListaTipoDesaprovacao(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getListReprovePreAut = new RequestGenericModel();
        return genericRequest(map, body, body.getListReprovePreAut);
    }

    public RequestGenericEnvelope preAutReprova(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.preAutReprove = new RequestGenericModel();
        return genericRequest(map, body, body.preAutReprove);
    }

    public RequestGenericEnvelope listaCorridaSubAgendada(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.listSubScheduled = new RequestGenericModel();
        return genericRequest(map, body, body.listSubScheduled);
    }

    public RequestGenericEnvelope registraAgendaCaronaCorrida(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.registerSharedSchedule = new RequestGenericModel();
        return genericRequest(map, body, body.registerSharedSchedule);
    }

    /**
     * getGPD and setGPD fill separate body fields, so the envelope alone tells the two apart even
     * with an identical map.
     */
    public RequestGenericEnvelope getGPD(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.getGPD = new RequestGenericModel();
        return genericRequest(map, body, body.getGPD);
    }

    public RequestGenericEnvelope setGPD(Map<String, Object> map) {
        RequestGenericBody body = new RequestGenericBody();
        body.setGPD = new RequestGenericModel();
        return genericRequest(map, body, body.setGPD);
    }

    /**
     * Completes a request from a body whose one field was just assigned and the model held in that
     * field; model must be the object reachable from body, otherwise the data set here would not
     * travel with the envelope.
     */
    private RequestGenericEnvelope genericRequest(Map<String, Object> map, RequestGenericBody body, RequestGenericModel model) {
        RequestGenericEnvelope envelope = new RequestGenericEnvelope();
        // Must run before the imData check below: mapToXMLString is what resets imData and picks
        // up the map's imData entry, so swapping the order would attach the previous map's value.
        model.dataAttribute = mapToXMLString(map);
        // An absent or empty imData entry skips the attribute, leaving imDataAttribute as the new
        // model had it. Example: {"imData": "x"} sets it to "x"; {} or {"imData": ""} leaves it
        // unset.
        if (!imData.equals("")) {
            model.imDataAttribute = imData;
        }
        // Set on every call, independent of the map contents.
        model.dataXmlns = "http://tempuri.org/";

        // The body is attached by reference, so the model filled above is the one the returned
        // envelope carries.
        envelope.body = body;

        return envelope;
    }

    /**
     * Turns the map into one <data> element with a child per entry. The exception is "imData",
     * which moves to the imData field and is not written. Example: {"cdPessoa": 7, "ds": "a&b"}
     * gives "<data><cdPessoa>7</cdPessoa><ds>a&amp;b</ds></data>", with child order following the
     * map's iteration order. An empty map gives "<data></data>".
     */
    private String mapToXMLString(Map<String, Object> map) {
        StringBuilder builder = new StringBuilder();
        // Reset before the loop so a map without an imData entry leaves "" here and not the value
        // from an earlier call.
        imData = "";
        builder.append("<data>");
        // The raw Map.Entry makes key and value plain Objects, hence the cast below.
        for (Map.Entry entry : map.entrySet()) {
            // Exact, case-sensitive match: a key such as "imdata" is written out as an ordinary
            // element. A null key throws NullPointerException at this comparison.
            if (((String) entry.getKey()).equals("imData")) {
                // A null imData value throws NullPointerException here, whereas every other null
                // value is written as the text "null" by String.valueOf.
                imData = entry.getValue().toString();
            } else {
                // Only the value is escaped; the key goes into both tags unchanged, so keys must
                // already be valid XML element names. Example: {"nr": null} appends <nr>null</nr>.
                builder.append("<" + entry.getKey() + ">" + escapeXml(String.valueOf(entry.getValue())) + "</" + entry.getKey() + ">");
            }
        }
        builder.append("</data>");
        return builder.toString();
    }

    /**
     * Replaces the five XML-special characters with their predefined entities and copies
     * everything else unchanged. Example: Tom's <b> becomes Tom&apos;s &lt;b&gt;. An empty input
     * returns an empty string.
     */
    private static String escapeXml(String value) {
        // Presized to the input length, which is exact when nothing needs escaping; each entity
        // adds 3 to 5 characters, so "a&b" grows from 3 to 7.
        StringBuilder out = new StringBuilder(value.length());
        // Walks UTF-16 chars one at a time; non-ASCII characters and surrogate pairs match no case
        // and pass through untouched.
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                case '"': out.append("&quot;"); break;
                case '\'': out.append("&apos;"); break;
                default: out.append(c);
            }
        }
        return out.toString();
    }
}
