package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * One <row> of GetGPDPlaceModel's inline list.
 */
@Root(name = "row", strict = false)
public class GetGPDPlaceRowModel {
    @Element(name = "dsPlace", required = false)
    public String dsPlace;
    @Element(name = "cdReferencia", required = false)
    public String cdReferencia;
}
