/*
 * Holds one ride's details as read from an XML response by the Simple XML framework. Each public
 * field receives the text of the element named in its annotation, and the object has no logic of
 * its own. Every mapping is optional, so an element missing from the payload leaves its field null
 * instead of failing the whole read. All values arrive as raw strings, including coordinates,
 * amounts and dates, and any conversion is left to the code that reads them.
 */
package net.midemex.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * strict = false makes the reader skip elements that have no matching field, so extra elements in
 * a response do not break parsing. No serialVersionUID is declared, so the id is computed from the
 * class shape, and adding or removing a field makes instances serialized earlier unreadable.
 */
@Root(strict = false)
public class RideDetailModel implements Serializable{
    /**
     * The name in each annotation must match the XML element exactly, because XML names are
     * case-sensitive. Renaming the Java field is harmless, but changing the name value changes
     * which element is read.
     */
    @Element(name = "CdCorrida", required = false)
    public String cdCorrida;

    @Element(name = "DsEnderecoOrigem", required = false)
    public String dsEnderecoOrigem;

    @Element(name = "DsEnderecoDestino", required = false)
    public String dsEnderecoDestino;

    @Element(name = "DsStatus", required = false)
    public String dsStatus;

    @Element(name = "DsData", required = false)
    public String dsData;

    @Element(name = "NrCodCorrida", required = false)
    public String nrCodCorrida;

    /**
     * Kept as text exactly as sent, with no numeric check. A caller that needs a number must parse
     * it and must also handle null.
     */
    @Element(name = "VlCorrida", required = false)
    public String vlCorrida;

    @Element(name = "NrTelefone", required = false)
    public String nrTelefone;

    @Element(name = "StCancela", required = false)
    public String stCancela;

    @Element(name = "DsEmpresa", required = false)
    public String dsEmpresa;

    /**
     * The start and end values are two independent strings, and nothing here checks their format
     * or that one comes before the other.
     */
    @Element(name = "DtCorridaInicio", required = false)
    public String dtCorridaInicio;

    @Element(name = "DtCorridaFinal", required = false)
    public String dtCorridaFinal;

    @Element(name = "DsMotoEmpresa", required = false)
    public String dsMotoEmpresa;

    @Element(name = "DsMotoNome", required = false)
    public String dsMotoNome;

    @Element(name = "DsMotoVeiculoModelo", required = false)
    public String dsMotoVeiculoModelo;

    @Element(name = "DsMotoVeiculoPlaca", required = false)
    public String dsMotoVeiculoPlaca;

    @Element(name = "DsMotoTelefone", required = false)
    public String dsMotoTelefone;

    @Element(name = "DsNomePassageiro", required = false)
    public String dsNomePassageiro;

    @Element(name = "DsNomeSolicitante", required = false)
    public String dsNomeSolicitante;

    /**
     * The four coordinate fields are separate strings. A point is usable only when both its
     * latitude and its longitude are non-null and parse as numbers.
     */
    @Element(name = "NrLatitudeOrigem", required = false)
    public String nrLatitudeOrigem;

    @Element(name = "NrLongitudeOrigem", required = false)
    public String nrLongitudeOrigem;

    @Element(name = "NrLatitudeDestino", required = false)
    public String nrLatitudeDestino;

    @Element(name = "NrLongitudeDestino", required = false)
    public String nrLongitudeDestino;

    @Element(name = "DsURLFotoMoto", required = false)
    public String dsURLFotoMoto;

    @Element(name = "DsFormaPagamento", required = false)
    public String dsFormaPagamento;

    @Element(name = "DsDataAtual", required = false)
    public String dsDataAtual;

    @Element(name = "DsReferenciaOrigem", required = false)
    public String dsReferenciaOrigem;

    @Element(name = "DsMotoPrefixo", required = false)
    public String dsMotoPrefixo;

    /**
     * Arrives as one string however many values it holds, and nothing here splits or validates it.
     */
    @Element(name = "DsTrajetoLatLng", required = false)
    public String dsTrajetoLatLng;

    @Element(name = "VlKM", required = false)
    public String vlKM;

    @Element(name = "CdPessoaEstabelecimento", required = false)
    public String cdPessoaEstabelecimento;

    @Element(name = "NrEstabelecimentoCNPJ", required = false)
    public String nrEstabelecimentoCNPJ;

    @Element(name = "DsEstabelecimentoNome", required = false)
    public String dsEstabelecimentoNome;

    @Element(name = "StAvaliaCorrida", required = false)
    public String stAvaliaCorrida;

    @Element(name = "StRateio", required = false)
    public String stRateio;

    @Element(name = "DsAvaliacao", required = false)
    public String dsAvaliacao;

    @Element(name = "StRetornaRateio", required = false)
    public String stRetornaRateio;

    @Element(name = "DsAvaliacaoResposta", required = false)
    public String dsAvaliacaoResposta;

    @Element(name = "NrAvaliacao", required = false)
    public String nrAvaliacao;

    /**
     * Fifteen fields follow this pattern: five numbered groups, each reading an unsuffixed element
     * plus elements suffixed E and L. Each field may be null independently of the others in its
     * group.
     */
    @Element(name = "DsClassificador1", required = false)
    public String dsClassificador1;

    @Element(name = "DsClassificador1E", required = false)
    public String dsClassificador1E;

    @Element(name = "DsClassificador1L", required = false)
    public String dsClassificador1L;

    @Element(name = "DsClassificador2", required = false)
    public String dsClassificador2;

    @Element(name = "DsClassificador2E", required = false)
    public String dsClassificador2E;

    @Element(name = "DsClassificador2L", required = false)
    public String dsClassificador2L;

    @Element(name = "DsClassificador3", required = false)
    public String dsClassificador3;

    @Element(name = "DsClassificador3E", required = false)
    public String dsClassificador3E;

    @Element(name = "DsClassificador3L", required = false)
    public String dsClassificador3L;

    @Element(name = "DsClassificador4", required = false)
    public String dsClassificador4;

    @Element(name = "DsClassificador4E", required = false)
    public String dsClassificador4E;

    @Element(name = "DsClassificador4L", required = false)
    public String dsClassificador4L;

    @Element(name = "DsClassificador5", required = false)
    public String dsClassificador5;

    @Element(name = "DsClassificador5E", required = false)
    public String dsClassificador5E;

    @Element(name = "DsClassificador5L", required = false)
    public String dsClassificador5L;

    /**
     * Each V and M suffixed field reads its own element, so it is filled independently of its
     * unsuffixed counterpart.
     */
    @Element(name = "DsAvaliacaoV", required = false)
    public String dsAvaliacaoV;

    @Element(name = "DsAvaliacaoM", required = false)
    public String dsAvaliacaoM;

    @Element(name = "DsAvaliacaoRespostaV", required = false)
    public String dsAvaliacaoRespostaV;

    @Element(name = "DsAvaliacaoRespostaM", required = false)
    public String dsAvaliacaoRespostaM;

    @Element(name = "DsPergunta", required = false)
    public String dsPergunta;

    @Element(name = "DsPerguntaV", required = false)
    public String dsPerguntaV;

    @Element(name = "DsPerguntaM", required = false)
    public String dsPerguntaM;

    @Element(name = "NrAvaliacaoV", required = false)
    public String nrAvaliacaoV;

    @Element(name = "NrAvaliacaoM", required = false)
    public String nrAvaliacaoM;

    @Element(name = "DsTipoAvaliacaoNivel", required = false)
    public String dsTipoAvaliacaoNivel;

    @Element(name = "DsTipoAvaliacaoNivelV", required = false)
    public String dsTipoAvaliacaoNivelV;

    @Element(name = "DsTipoAvaliacaoNivelM", required = false)
    public String dsTipoAvaliacaoNivelM;

    @Element(name = "DsNomeSolicitanteL", required = false)
    public String dsNomeSolicitanteL;

    /**
     * Like every other field this is text, so checks against it must be string comparisons that
     * allow for null.
     */
    @Element(name = "CdStatus", required = false)
    public String cdStatus;

}
