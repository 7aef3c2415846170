package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class HistoricModel {
    @Element(name = "CdCorridaAtividade", required = false)
    public int cdCorridaAtividade;
    @Element(name = "DtOperacao", required = false)
    public String dtOperacao;
    @Element(name = "DsStatus", required = false)
    public String dsStatus;
    @Element(name = "DsObs", required = false)
    public String dsObs;
}
