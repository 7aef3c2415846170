/*
 * Holds the Result payload inside one operation's Response wrapper, with one field per operation
 * so that a single class serves every wrapper in GenericResponseBody. Fields marked @Element map
 * one child either to a typed model or, for GetGeocode, GetGPD and SetGPD, to its text as a
 * String. Fields marked @ElementList read a named element whose children become entries of an
 * ArrayList. Every field is optional, so reading a wrapper fills only the fields whose elements
 * appear in it and leaves the rest null, and an absent list is null, not empty.
 */
package net.midemex.response.generic;

import java.util.ArrayList;

import net.midemex.model.AttestModel;
import net.midemex.model.AutorizationsModel;
import net.midemex.model.CancelOptionsModel;
import net.midemex.model.Category;
import net.midemex.model.ChatModel;
import net.midemex.model.CountryModel;
import net.midemex.model.CreditCardModel;
import net.midemex.model.DataLogin;
import net.midemex.model.EstimatedRate;
import net.midemex.model.FavoritesModel;
import net.midemex.model.FieldsClassificatorModel;
import net.midemex.model.FormAuthorization;
import net.midemex.model.GenericModel;
import net.midemex.model.HistoricModel;
import net.midemex.model.InProgressModel;
import net.midemex.model.ItemRatingModel;
import net.midemex.model.LoginAppModel;
import net.midemex.model.MenuModel;
import net.midemex.model.NetworkDetails;
import net.midemex.model.NetworkModel;
import net.midemex.model.ParamIni;
import net.midemex.model.PaymentMethod;
import net.midemex.model.PersonalDataModel;
import net.midemex.model.PreferenceModel;
import net.midemex.model.ReproveAttestModel;
import net.midemex.model.ReprovePreAutModel;
import net.midemex.model.RideDetailModel;
import net.midemex.model.RideFieldsClassModel;
import net.midemex.model.RidesModel;
import net.midemex.model.SubScheduledModel;
import net.midemex.model.Vehicle;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

/**
 * Resposta resultado op
 * 
 * 
 */
public class GenericResponseModel {

    /**
     * GenericModel is the result type shared by login, registration and many write operations such
     * as RegistrarCorrida, AtestoAprova and SalvarDadoPessoal, so code reading any of them can
     * treat the result the same way.
     */
    @Element(name = "LoginResult", required = false)
    public GenericModel loginResult;

    @Element(name = "CriaUsuarioResult", required = false)
    public GenericModel registerResult;

    @Element(name = "EsqueceuaSenhaResult", required = false)
    public GenericModel forgotResult;

    @Element(name = "ReenviarEmailConfirmacaoResult", required = false)
    public GenericModel confirmationResult;

    /**
     * The only field typed ParamIni, filled from GetAPPParamIniResult.
     */
    @Element(name = "GetAPPParamIniResult", required = false)
    public ParamIni paramResult;

    @Element(name = "LoginAnonimoResult", required = false)
    public GenericModel loginAnonimoResult;

    /**
     * Declared as a list, so GetMenuResult is the wrapping element and each child becomes one
     * MenuModel entry.
     */
    @ElementList(name = "GetMenuResult", required = false)
    public ArrayList<MenuModel> menuResult;

    /**
     * A single DataLogin object, not a list, unlike most Lista/Get reads around it.
     */
    @Element(name = "CarregaVariaveisResult", required = false)
    public DataLogin loginDataResult;

    /**
     * Unlike most fields here, this field name repeats the element name exactly.
     */
    @ElementList(name = "GetAtendimentoCategoriaResult", required = false)
    public ArrayList<Category> getAtendimentoCategoriaResult;

    @Element(name = "GetLoadDadoPessoalResult", required = false)
    public PersonalDataModel personalDataResult;

    @ElementList(name = "ListaCorridaFavoritoResult", required = false)
    public ArrayList<FavoritesModel> favoritesResult;

    @ElementList(name = "GetAtendimentoPreferenciaResult", required = false)
    public ArrayList<PreferenceModel> preferenceResult;

    @ElementList(name = "GetFormaPagamentoResult", required = false)
    public ArrayList<PaymentMethod> paymentsResult;

    /**
     * ListaRCTodosResult and ListaRCProximoResult both deserialize into NetworkModel lists, kept
     * in separate fields.
     */
    @ElementList(name = "ListaRCTodosResult", required = false)
    public ArrayList<NetworkModel> listRCAllResult;

    @ElementList(name = "ListaRCProximoResult", required = false)
    public ArrayList<NetworkModel> listRCNearResult;
    
    /**
     * FormAuthorization lists arrive both here and in getFormAutorizationsResult.
     */
    @ElementList(name = "ListaAutorizadoClassificadorResult", required = false)
    public ArrayList<FormAuthorization> listClassificatorResult;

    @ElementList(name = "ListaCampoClassificadorResult", required = false)
    public ArrayList<FieldsClassificatorModel> listFieldsResult;

    /**
     * Three elements fill RidesModel lists: ListaCorridaEmAndamentoResult here,
     * ListaCorridaAgendadaResult below and ListaCorridaConcluidaResult further down.
     */
    @ElementList(name = "ListaCorridaEmAndamentoResult", required = false)
    public ArrayList<RidesModel> ridesResult;

    @ElementList(name = "ListaCorridaAgendadaResult", required = false)
    public ArrayList<RidesModel> scheduledRidesResult;

    /**
     * The field name starts with a capital letter and repeats the element name; it holds a single
     * Vehicle.
     */
    @Element(name = "ReqMotoPosicaoResult", required = false)
    public Vehicle ReqMotoPosicaoResult;

    @Element(name = "GetTaximetroValorEstimadoResult", required = false)
    public EstimatedRate estimatedRateResult;

    @Element(name = "RegistrarCorridaResult", required = false)
    public GenericModel requestRideResult;

    /**
     * The element's text is kept as a raw String with no further parsing in this class.
     */
    @Element(name = "GetGeocodeResult", required = false)
    public String getGeocodeResult;

    @Element(name = "GetValidaContratoResult", required = false)
    public GenericModel validContractResult;
    
    @ElementList(name = "ListaCorridaSubAgendadaResult", required = false)
    public ArrayList<SubScheduledModel> listSubScheduledResult;

    @Element(name = "RegistraAgendaCaronaCorridaResult", required = false)
    public GenericModel registerSharedScheduleResult;

    /**
     * GetCorridaEmAndamentoResult yields one InProgressModel, while ListaCorridaEmAndamentoResult
     * above yields a RidesModel list.
     */
    @Element(name = "GetCorridaEmAndamentoResult", required = false)
    public InProgressModel inProgressResult;

    @ElementList(name = "GetDetCorridaAutorizacaoResult", required = false)
    public ArrayList<FormAuthorization> getFormAutorizationsResult;

    /**
     * Attest rejections and pre-authorisation rejections use different entry types,
     * ReproveAttestModel and ReprovePreAutModel.
     */
    @ElementList(name = "GetListaTipoAtestoReprovaResult", required = false)
    public ArrayList<ReproveAttestModel> getListAttestReproveResult;

    @ElementList(name = "GetListaTipoDesaprovacaoResult", required = false)
    public ArrayList<ReprovePreAutModel> getListAttestReprovePreAutResult;

    @ElementList(name = "GetListaPessoaCampoListagemCorridaResult", required = false)
    public ArrayList<RideFieldsClassModel> getListRideFieldsResult;

    @Element(name = "AtestoReprovaResult", required = false)
    public GenericModel reproveAttesResult;

    @Element(name = "PreAutAprovaResult", required = false)
    public GenericModel preAutApproveResult;

    @Element(name = "PreAutReprovaResult", required = false)
    public GenericModel preAutReproveResult;

    @Element(name = "AlterarSenhaPortalResult", required = false)
    public GenericModel changePasswordPortalResult;

    @Element(name = "AlterarSenhaAutorizacaoResult", required = false)
    public GenericModel changePasswordResult;

    /**
     * GetGPDResult and SetGPDResult are both plain strings.
     */
    @Element(name = "GetGPDResult", required = false)
    public String getGPDResult;

    @Element(name = "RegistraAcessoResult", required = false)
    public GenericModel registerAccessResult;

    /**
     * GetLoginAPPResult is the only place LoginAppModel is used.
     */
    @Element(name = "GetLoginAPPResult", required = false)
    public LoginAppModel loginAppResult;

    @Element(name = "AtestoAprovaResult", required = false)
    public GenericModel approveAttesResult;

    @ElementList(name = "GetItemAvaliacaoResult", required = false)
    public ArrayList<ItemRatingModel> getItemRatingResult;

    @ElementList(name = "ListaPessoaAutorizacaoResult", required = false)
    public ArrayList<AutorizationsModel> autorizationsResult;

    @Element(name = "RegistraJBConResult", required = false)
    public GenericModel registerIdResult;

    @Element(name = "RegistraMsgAppResult", required = false)
    public GenericModel registerChatMsgResult;

    /**
     * LoadMsgChatResult is read as an ArrayList of ChatModel. Registering a message through
     * RegistraMsgApp returns only the GenericModel above.
     */
    @ElementList(name = "LoadMsgChatResult", required = false)
    public ArrayList<ChatModel> chatMsgResult;
    
    /**
     * Ride activity entries are HistoricModel rather than RidesModel.
     */
    @ElementList(name = "ListaCorridaAtividadeResult", required = false)
    public ArrayList<HistoricModel> rideActivityResult;

    @Element(name = "RegistraCorridaItemAvaliacaoResult", required = false)
    public GenericModel registerRatingResult;

    @ElementList(name = "ListaCartaoCreditoResult", required = false)
    public ArrayList<CreditCardModel> listCardResult;

    @Element(name = "RegistraResult", required = false)
    public GenericModel saveCardResult;

    @Element(name = "ApagaResult", required = false)
    public GenericModel removeCardResult;
    
    /**
     * GetCorridaDetalheResult maps to a single RideDetailModel.
     */
    @Element(name = "GetCorridaDetalheResult", required = false)
    public RideDetailModel rideDetailsResult;

    @ElementList(name = "GetTipoCorridaCancelamentoResult", required = false)
    public ArrayList<CancelOptionsModel> cancelOptionsResult;

    @Element(name = "CorridaTrocaStatusResult", required = false)
    public GenericModel changeStatusResult;

    @ElementList(name = "ListaCorridaConcluidaResult", required = false)
    public ArrayList<RidesModel> completedResult;
    
    @ElementList(name = "GetListaPaisResult", required = false)
    public ArrayList<CountryModel> getCountriesResult;

    /**
     * One NetworkDetails object, in contrast to the NetworkModel lists of the ListaRC results.
     */
    @Element(name = "GetDetEmpresaTaxiResult", required = false)
    public NetworkDetails listRCDetailsResult;

    /**
     * The element is named just GetListaResult, and it fills an ArrayList of AttestModel.
     */
    @ElementList(name = "GetListaResult", required = false)
    public ArrayList<AttestModel> getAttestResult;

    /**
     * SetGPDResult is read as text into a String.
     */
    @Element(name = "SetGPDResult", required = false)
    public String setGPDResult;

    @Element(name = "SalvarDadoPessoalResult", required = false)
    public GenericModel savePersonalDataResult;

    @Element(name = "SalvarImagemBancoResult", required = false)
    public GenericModel saveImageProfileResult;

    @Element(name = "SalvarPessoaCorridaFavoritoResult", required = false)
    public GenericModel saveFavoriteResult;

    /**
     * DelPessoaCorridaFavoritoResult ends the list with another GenericModel result.
     */
    @Element(name = "DelPessoaCorridaFavoritoResult", required = false)
    public GenericModel delFavoriteResult;
    
}
