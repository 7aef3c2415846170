/*
 * Reads the SOAP body of a reply into one optional field per operation. Each field captures that
 * operation's Response wrapper, for example LoginResponse, and hands its contents to
 * GenericResponseModel, which holds the matching Result element. Any field whose element is absent
 * stays null, so a reader finds the answer by checking the field for the operation it sent.
 * Because strict=false is set, elements not declared here are skipped instead of raising an error.
 * The root name is the bare Body, whereas RequestGenericBody writes soap:Body.
 */
package net.midemex.response.generic;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Corpo resposta op
 * 
 * 
 */
@Root(name = "Body", strict = false)
public class GenericResponseBody {

    /**
     * LoginResponse answers the request's Login element. Inside the shared GenericResponseModel,
     * normally only loginResult is filled for this reply and its other fields stay null.
     */
    @Element(name = "LoginResponse", required = false)
    public GenericResponseModel loginResponse;

    @Element(name = "CriaUsuarioResponse", required = false)
    public GenericResponseModel registerResponseModel;

    @Element(name = "EsqueceuaSenhaResponse", required = false)
    public GenericResponseModel forgotResponseModel;

    @Element(name = "ReenviarEmailConfirmacaoResponse", required = false)
    public GenericResponseModel confirmationResponseModel;

    /**
     * The wrapper for GetAPPParamIni. Its inner model carries a ParamIni in paramResult rather
     * than a GenericModel.
     */
    @Element(name = "GetAPPParamIniResponse", required = false)
    public GenericResponseModel paramIniResponseModel;

    @Element(name = "LoginAnonimoResponse", required = false)
    public GenericResponseModel loginAnonymousResponse;

    @Element(name = "GetMenuResponse", required = false)
    public GenericResponseModel menuResponse;

    /**
     * CarregaVariaveisResponse carries a DataLogin, while the request side names the field
     * loginDataModel.
     */
    @Element(name = "CarregaVariaveisResponse", required = false)
    public GenericResponseModel loginDataResponse;

    @Element(name = "GetAtendimentoCategoriaResponse", required = false)
    public GenericResponseModel categoryResponse;

    @Element(name = "GetLoadDadoPessoalResponse", required = false)
    public GenericResponseModel personalDataResponse;

    @Element(name = "ListaCorridaFavoritoResponse", required = false)
    public GenericResponseModel favoritesResponse;

    @Element(name = "GetAtendimentoPreferenciaResponse", required = false)
    public GenericResponseModel preferenceResponse;

    @Element(name = "GetFormaPagamentoResponse", required = false)
    public GenericResponseModel paymentResponse;

    @Element(name = "ListaRCTodosResponse", required = false)
    public GenericResponseModel listRCAllResponse;

    @Element(name = "ListaRCProximoResponse", required = false)
    public GenericResponseModel listRCNearResponse;

    @Element(name = "ListaAutorizadoClassificadorResponse", required = false)
    public GenericResponseModel listClassificatorResponse;

    @Element(name = "ListaCampoClassificadorResponse", required = false)
    public GenericResponseModel listFieldsResponse;

    /**
     * ListaCorridaEmAndamentoResponse, ListaCorridaAgendadaResponse and
     * ListaCorridaConcluidaResponse all resolve to ArrayList<RidesModel> fields, so one list
     * handler fits all three.
     */
    @Element(name = "ListaCorridaEmAndamentoResponse", required = false)
    public GenericResponseModel ridesResponse;

    @Element(name = "GetTaximetroValorEstimadoResponse", required = false)
    public GenericResponseModel estimatedRateResponse;

    @Element(name = "ListaCorridaAgendadaResponse", required = false)
    public GenericResponseModel scheduledRidesResponse;

    /**
     * The Java name vehicleResponse differs from the element ReqMotoPosicaoResponse; its inner
     * Vehicle sits in the model field ReqMotoPosicaoResult.
     */
    @Element(name = "ReqMotoPosicaoResponse", required = false)
    public GenericResponseModel vehicleResponse;

    @Element(name = "RegistrarCorridaResponse", required = false)
    public GenericResponseModel requestRideResponse;

    /**
     * GetGeocodeResponse yields text only: getGeocodeResult is a String.
     */
    @Element(name = "GetGeocodeResponse", required = false)
    public GenericResponseModel getGeocodeResponse;

    @Element(name = "GetValidaContratoResponse", required = false)
    public GenericResponseModel validContractResponse;

    @Element(name = "ListaCorridaSubAgendadaResponse", required = false)
    public GenericResponseModel listSubScheduledResponse;

    @Element(name = "RegistraAgendaCaronaCorridaResponse", required = false)
    public GenericResponseModel registerSharedScheduleResponse;

    @Element(name = "GetCorridaEmAndamentoResponse", required = false)
    public GenericResponseModel inProgressResponse;

    /**
     * Both this wrapper and listClassificatorResponse lead to FormAuthorization lists, which are
     * stored in separate fields of the model.
     */
    @Element(name = "GetDetCorridaAutorizacaoResponse", required = false)
    public GenericResponseModel getFormAutorizationsResponse;

    /**
     * The attest rejection types and the pre-authorisation rejection types come back through
     * distinct models, ReproveAttestModel and ReprovePreAutModel.
     */
    @Element(name = "GetListaTipoAtestoReprovaResponse", required = false)
    public GenericResponseModel getListAttestReproveResponse;

    @Element(name = "GetListaTipoDesaprovacaoResponse", required = false)
    public GenericResponseModel getListReprovePreAutResponse;

    @Element(name = "GetListaPessoaCampoListagemCorridaResponse", required = false)
    public GenericResponseModel getListRideFieldsResponse;

    @Element(name = "AtestoReprovaResponse", required = false)
    public GenericResponseModel attestReproveResponse;

    @Element(name = "PreAutAprovaResponse", required = false)
    public GenericResponseModel preAutApproveResponse;

    @Element(name = "PreAutReprovaResponse", required = false)
    public GenericResponseModel preAutReproveResponse;

    @Element(name = "AlterarSenhaPortalResponse", required = false)
    public GenericResponseModel changePasswordPortalResponse;

    @Element(name = "AlterarSenhaAutorizacaoResponse", required = false)
    public GenericResponseModel changePasswordResponse;

    /**
     * GetGPDResponse and SetGPDResponse both end in String result fields rather than models.
     */
    @Element(name = "GetGPDResponse", required = false)
    public GenericResponseModel getGPDResponse;

    @Element(name = "RegistraAcessoResponse", required = false)
    public GenericResponseModel registerAccessResponse;

    /**
     * GetLoginAPPResponse is answered with a LoginAppModel, separate from the GenericModel
     * returned by the Login operation.
     */
    @Element(name = "GetLoginAPPResponse", required = false)
    public GenericResponseModel loginAppResponse;

    @Element(name = "AtestoAprovaResponse", required = false)
    public GenericResponseModel approveAttestResponse;

    @Element(name = "GetItemAvaliacaoResponse", required = false)
    public GenericResponseModel getItemRatingResponse;

    @Element(name = "ListaPessoaAutorizacaoResponse", required = false)
    public GenericResponseModel autorizationsResponse;

    /**
     * The element is RegistraJBConResponse, but the field is registerIdResponse; on the request
     * side it is registerJabberId.
     */
    @Element(name = "RegistraJBConResponse", required = false)
    public GenericResponseModel registerIdResponse;

    @Element(name = "RegistraMsgAppResponse", required = false)
    public GenericResponseModel registerChatMsgResponse;

    /**
     * LoadMsgChatResponse delivers chat history as an ArrayList of ChatModel in chatMsgResult.
     */
    @Element(name = "LoadMsgChatResponse", required = false)
    public GenericResponseModel msgChatResponse;
    
    @Element(name = "ListaCorridaAtividadeResponse", required = false)
    public GenericResponseModel rideActivityResponse;
    
    @Element(name = "RegistraCorridaItemAvaliacaoResponse", required = false)
    public GenericResponseModel registerRatingResponse;

    @Element(name = "ListaCartaoCreditoResponse", required = false)
    public GenericResponseModel listCardResponse;

    /**
     * RegistraResponse answers the request field registerCard, even though this side names it
     * saveCardResponse.
     */
    @Element(name = "RegistraResponse", required = false)
    public GenericResponseModel saveCardResponse;

    @Element(name = "ApagaResponse", required = false)
    public GenericResponseModel removeCardResponse;

    /**
     * GetCorridaDetalheResponse carries a single RideDetailModel rather than a list.
     */
    @Element(name = "GetCorridaDetalheResponse", required = false)
    public GenericResponseModel rideDetailsResponse;

    @Element(name = "GetTipoCorridaCancelamentoResponse", required = false)
    public GenericResponseModel cancelOptionsResponse;

    @Element(name = "CorridaTrocaStatusResponse", required = false)
    public GenericResponseModel changeStatusResponse;

    @Element(name = "ListaCorridaConcluidaResponse", required = false)
    public GenericResponseModel completedResponse;
    
    @Element(name = "GetListaPaisResponse", required = false)
    public GenericResponseModel getCountriesResponse;

    /**
     * GetDetEmpresaTaxiResponse carries one NetworkDetails object, whereas the ListaRC operations
     * return lists of NetworkModel.
     */
    @Element(name = "GetDetEmpresaTaxiResponse", required = false)
    public GenericResponseModel listRCDetailsResponse;

    /**
     * GetListaResponse answers the request element GetLista, held in getAttest, with a list of
     * AttestModel.
     */
    @Element(name = "GetListaResponse", required = false)
    public GenericResponseModel getAttestResponse;

    @Element(name = "SetGPDResponse", required = false)
    public GenericResponseModel setGPDResponse;

    @Element(name = "SalvarDadoPessoalResponse", required = false)
    public GenericResponseModel savePersonalDataResponse;

    @Element(name = "SalvarImagemBancoResponse", required = false)
    public GenericResponseModel saveImageProfileResponse;

    @Element(name = "SalvarPessoaCorridaFavoritoResponse", required = false)
    public GenericResponseModel saveFavoriteResponse;

    /**
     * The last wrapper is DelPessoaCorridaFavoritoResponse. Like the other write operations, it
     * yields only a GenericModel.
     */
    @Element(name = "DelPessoaCorridaFavoritoResponse", required = false)
    public GenericResponseModel delFavoriteResponse;
    
}
