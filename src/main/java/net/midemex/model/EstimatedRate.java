package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class EstimatedRate {
    @Element(name = "VlMedioFinal", required = false)
    public String vlMedioFinal;
    @Element(name = "NrDistancia", required = false)
    public String nrDistancia;
    @Element(name = "DsTrajetoLatLng", required = false)
    public String dsTrajetoLatLng;
}
