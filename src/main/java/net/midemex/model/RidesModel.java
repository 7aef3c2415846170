/*
 * One row of a ride list as read from XML, with unknown elements ignored and every element
 * optional.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RidesModel {
    /**
     * CdCorrida and NrVaga read as 0 when absent, and the text fields stay null. StSituacao is
     * kept as text, not parsed as a number.
     */
    @Element(name = "CdCorrida", required = false)
    public int cdCorrida;
    @Element(name = "DtCorrida", required = false)
    public String dtCorrida;
    @Element(name = "DsNomePassageiro", required = false)
    public String dsNomePassageiro;
    @Element(name = "DsLogradouroOrigem", required = false)
    public String dsLogradouroOrigem;
    @Element(name = "DsLogradouroDestino", required = false)
    public String dsLogradouroDestino;
    @Element(name = "DsStatus", required = false)
    public String dsStatus;
    @Element(name = "DsStatusClasse", required = false)
    public String dsStatusClasse;
    @Element(name = "StSituacao", required = false)
    public String stSituacao;
    @Element(name = "NrVaga", required = false)
    public int nrVaga;
}
