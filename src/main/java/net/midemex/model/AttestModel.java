package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class AttestModel {
    @Element(name = "CdCorrida", required = false)
    public int cdCorrida;
    @Element(name = "DtCorrida", required = false)
    public String dtCorrida;
    @Element(name = "DsNomePassageiro", required = false)
    public String dsNomePassageiro;
    @Element(name = "DsClassificador1", required = false)
    public String dsClassificador1;
    @Element(name = "DsClassificador2", required = false)
    public String dsClassificador2;
    @Element(name = "DsLogradouroOrigem", required = false)
    public String dsLogradouroOrigem;
    @Element(name = "DsLogradouroDestino", required = false)
    public String dsLogradouroDestino;
    @Element(name = "VlEstimado", required = false)
    public String vlEstimado;
    @Element(name = "VlCorrida", required = false)
    public String vlCorrida;
    @Element(name = "vlCorrida", required = false)
    public String VlCorrida;
}
