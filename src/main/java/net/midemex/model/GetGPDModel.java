package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * The root element is <data>; read from the GetGPDResult text.
 */
@Root(name = "data", strict = false)
public class GetGPDModel {
    @Element(name = "status", required = false)
    public String status;
    @Element(name = "dsLatLng", required = false)
    public String dsLatLng;
    @Element(name = "dsEndereco", required = false)
    public String dsEndereco;
    @Element(name = "dsNumero", required = false)
    public String dsNumero;
    @Element(name = "nrLatitude", required = false)
    public double nrLatitude;
    @Element(name = "nrLongitude", required = false)
    public double nrLongitude;
}
