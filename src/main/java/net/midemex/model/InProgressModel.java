/*
 * Receives one reply element and maps twenty optional children onto int and string fields,
 * skipping any unknown children. Codes, counts and ids arrive as ints, while coordinates, names,
 * vehicle text and the phone number stay as unparsed strings.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class InProgressModel {

    /**
     * An absent integer element leaves 0, so a missing CdStatus cannot be told apart from a status
     * of 0; the same holds for every int field here.
     */
    @Element(name = "CdStatus", required = false)
    public int cdStatus;
    /**
     * Latitude and longitude are kept exactly as sent; converting them to numbers is left to the
     * reader.
     */
    @Element(name = "NrLatitudeDestino", required = false)
    public String nrLatitudeDestino;
    @Element(name = "NrLatitudeOrigem", required = false)
    public String nrLatitudeOrigem;
    @Element(name = "NrLongitudeDestino", required = false)
    public String nrLongitudeDestino;
    @Element(name = "NrLongitudeOrigem", required = false)
    public String nrLongitudeOrigem;
    @Element(name = "NrPrevisaoCooperado", required = false)
    public int nrPrevisaoCooperado;
    @Element(name = "StEmAndamento", required = false)
    public int stEmAndamento;
    @Element(name = "CdFilial", required = false)
    public int cdFilial;
    @Element(name = "CdFilialMotorista", required = false)
    public int cdFilialMotorista;
    @Element(name = "CdPessoaMotorista", required = false)
    public int cdPessoaMotorista;
    @Element(name = "DsMotoristaFotoURL", required = false)
    public String dsMotoristaFotoURL;
    @Element(name = "DsMotoristaNome", required = false)
    public String dsMotoristaNome;
    @Element(name = "DsVeiculoMarca", required = false)
    public String dsVeiculoMarca;
    @Element(name = "DsVeiculoModelo", required = false)
    public String dsVeiculoModelo;
    @Element(name = "DsVeiculoPlaca", required = false)
    public String dsVeiculoPlaca;
    @Element(name = "NrTelefone", required = false)
    public String nrTelefone;
    @Element(name = "DsStatus", required = false)
    public String dsStatus;
    @Element(name = "CdTipoCorridaInfoPrevisao", required = false)
    public String cdTipoCorridaInfoPrevisao;
    @Element(name = "NrTempoPosPrevisao", required = false)
    public int nrTempoPosPrevisao;
    @Element(name = "NrPrefixo", required = false)
    public String nrPrefixo;

}
