/*
 * Describes the SOAP body of an outgoing request as a set of optional child elements, one per
 * remote operation, all carrying the same RequestGenericModel payload type. Simple XML leaves out
 * optional fields that are null, so which element appears in the body depends only on which field
 * is set before serializing. With strict=false, a read of a body with undeclared children skips
 * them instead of failing. The element names pair with GenericResponseBody: for example, the reply
 * to Login arrives as LoginResponse, and its data arrives as LoginResult inside
 * GenericResponseModel.
 */
package net.midemex.request.generic;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Corpo requisicao op
 * 
 * 
 */
@Root(name = "soap:Body", strict = false)
public class RequestGenericBody {

    /**
     * Setting this field puts a Login element in the body. The reply is read through
     * GenericResponseBody.loginResponse and then its loginResult, a GenericModel. Left null, the
     * element is omitted entirely rather than written empty.
     */
    @Element(name = "Login", required = false)
    public RequestGenericModel loginModel;

    /**
     * Only the annotation name reaches the wire: renaming the field to registerModel or anything
     * else leaves the CriaUsuario element intact, but editing the name string changes which
     * operation the body addresses.
     */
    @Element(name = "CriaUsuario", required = false)
    public RequestGenericModel registerModel;

    @Element(name = "EsqueceuaSenha", required = false)
    public RequestGenericModel forgotModel;

    @Element(name = "ReenviarEmailConfirmacao", required = false)
    public RequestGenericModel confirmationModel;

    @Element(name = "LoginAnonimo", required = false)
    public RequestGenericModel loginAnonimoModel;

    /**
     * GetMenu is answered with a list: GetMenuResult is read into an ArrayList of MenuModel, which
     * stays null rather than empty if the reply omits it.
     */
    @Element(name = "GetMenu", required = false)
    public RequestGenericModel menuModel;

    /**
     * The field name and element name differ: CarregaVariaveis is answered by a single DataLogin
     * held in CarregaVariaveisResult.
     */
    @Element(name = "CarregaVariaveis", required = false)
    public RequestGenericModel loginDataModel;

    @Element(name = "GetLoadDadoPessoal", required = false)
    public RequestGenericModel personalData;

    @Element(name = "GetAtendimentoCategoria", required = false)
    public RequestGenericModel categoryModel;

    @Element(name = "ListaCorridaFavorito", required = false)
    public RequestGenericModel favoritesModel;

    @Element(name = "GetAtendimentoPreferencia", required = false)
    public RequestGenericModel preferencesModel;

    @Element(name = "GetFormaPagamento", required = false)
    public RequestGenericModel paymentModel;

    /**
     * ListaRCTodos and the ListaRCProximo element below are both answered with lists of the same
     * NetworkModel type, so code reading either result can share handling.
     */
    @Element(name = "ListaRCTodos", required = false)
    public RequestGenericModel listRCAll;

    @Element(name = "ListaRCProximo", required = false)
    public RequestGenericModel listRCNear;

    @Element(name = "ListaAutorizadoClassificador", required = false)
    public RequestGenericModel listClassificator;

    @Element(name = "ListaCampoClassificador", required = false)
    public RequestGenericModel listClassficatorFields;

    @Element(name = "ListaCorridaEmAndamento", required = false)
    public RequestGenericModel ridesModel;

    /**
     * GetTaximetroValorEstimado is answered by one EstimatedRate object, not a list.
     */
    @Element(name = "GetTaximetroValorEstimado", required = false)
    public RequestGenericModel estimatedRate;

    /**
     * RegistrarCorrida is answered only by a GenericModel in requestRideResult, unlike the ride
     * listings, which return RidesModel lists.
     */
    @Element(name = "RegistrarCorrida", required = false)
    public RequestGenericModel requestRide;
    
    @Element(name = "ListaCorridaAgendada", required = false)
    public RequestGenericModel scheduledRides;
    
    /**
     * ReqMotoPosicao's answer lands in a Vehicle field that is itself named ReqMotoPosicaoResult.
     */
    @Element(name = "ReqMotoPosicao", required = false)
    public RequestGenericModel reqMotoModel;
   
    /**
     * GetGeocode's answer is read as the plain text of GetGeocodeResult into a String, with no
     * model object around it.
     */
    @Element(name = "GetGeocode", required = false)
    public RequestGenericModel getGeocode;

    @Element(name = "GetValidaContrato", required = false)
    public RequestGenericModel validContract;

    @Element(name = "ListaCorridaSubAgendada", required = false)
    public RequestGenericModel listSubScheduled;

    @Element(name = "RegistraAgendaCaronaCorrida", required = false)
    public RequestGenericModel registerSharedSchedule;
    
    @Element(name = "GetCorridaEmAndamento", required = false)
    public RequestGenericModel inProgressModel;

    /**
     * GetDetCorridaAutorizacao and ListaAutorizadoClassificador are both answered with
     * FormAuthorization lists.
     */
    @Element(name = "GetDetCorridaAutorizacao", required = false)
    public RequestGenericModel getFormAutorizations;

    @Element(name = "GetListaTipoAtestoReprova", required = false)
    public RequestGenericModel getListReprove;

    @Element(name = "GetListaTipoDesaprovacao", required = false)
    public RequestGenericModel getListReprovePreAut;

    @Element(name = "GetListaPessoaCampoListagemCorrida", required = false)
    public RequestGenericModel getListRideFields;

    @Element(name = "AtestoReprova", required = false)
    public RequestGenericModel attestReprove;

    @Element(name = "PreAutAprova", required = false)
    public RequestGenericModel preAutApprove;

    @Element(name = "PreAutReprova", required = false)
    public RequestGenericModel preAutReprove;

    @Element(name = "AlterarSenhaPortal", required = false)
    public RequestGenericModel changePasswordPortal;

    @Element(name = "AlterarSenhaAutorizacao", required = false)
    public RequestGenericModel changePassword;

    /**
     * GetGPD is answered with a String, like its counterpart SetGPD further down.
     */
    @Element(name = "GetGPD", required = false)
    public RequestGenericModel getGPD;


    @Element(name = "RegistraAcesso", required = false)
    public RequestGenericModel registerAccess;

    @Element(name = "GetAPPParamIni", required = false)
    public RequestGenericModel paramIniModel;

    @Element(name = "AtestoAprova", required = false)
    public RequestGenericModel approveAttest;

    @Element(name = "GetItemAvaliacao", required = false)
    public RequestGenericModel getItemRating;

    @Element(name = "ListaPessoaAutorizacao", required = false)
    public RequestGenericModel autorizationsModel;

    @Element(name = "RegistraJBCon", required = false)
    public RequestGenericModel registerJabberId;

    @Element(name = "RegistraMsgApp", required = false)
    public RequestGenericModel registerChatMsg;

    @Element(name = "LoadMsgChat", required = false)
    public RequestGenericModel msgChat;

    @Element(name = "ListaCorridaAtividade", required = false)
    public RequestGenericModel rideActivity;

    @Element(name = "RegistraCorridaItemAvaliacao", required = false)
    public RequestGenericModel registerRating;

    @Element(name = "ListaCartaoCredito", required = false)
    public RequestGenericModel listCard;

    /**
     * The element is named just Registra. The reply mirrors it as RegistraResponse and
     * RegistraResult, read into saveCardResponse and saveCardResult.
     */
    @Element(name = "Registra", required = false)
    public RequestGenericModel registerCard;

    /**
     * Apaga is answered through removeCardResponse with a GenericModel in ApagaResult.
     */
    @Element(name = "Apaga", required = false)
    public RequestGenericModel removeCard;
    
    @Element(name = "GetCorridaDetalhe", required = false)
    public RequestGenericModel rideDetails;

    @Element(name = "GetTipoCorridaCancelamento", required = false)
    public RequestGenericModel cancelOptions;

    @Element(name = "CorridaTrocaStatus", required = false)
    public RequestGenericModel changeStatus;

    @Element(name = "ListaCorridaConcluida", required = false)
    public RequestGenericModel completedModel;
    
    @Element(name = "GetListaPais", required = false)
    public RequestGenericModel getCountries;

    @Element(name = "GetDetEmpresaTaxi", required = false)
    public RequestGenericModel listRCDetails;

    @Element(name = "GetLoginAPP", required = false)
    public RequestGenericModel loginApp;

    @Element(name = "GetLista", required = false)
    public RequestGenericModel getAttest;

    @Element(name = "SetGPD ", required = false)
    public RequestGenericModel setGPD;

    @Element(name = "SalvarDadoPessoal", required = false)
    public RequestGenericModel savePersonalData;

    @Element(name = "SalvarImagemBanco", required = false)
    public RequestGenericModel saveImageProfile;

    @Element(name = "SalvarPessoaCorridaFavorito", required = false)
    public RequestGenericModel saveFavorite;

    /**
     * DelPessoaCorridaFavorito, like the save operation above it, returns only a GenericModel.
     */
    @Element(name = "DelPessoaCorridaFavorito", required = false)
    public RequestGenericModel delFavorite;
    
}
