/*
 * Reads the reply element named GetAPPParamIniResult into nine optional string fields, skipping
 * unknown children; version, coordinates and layout code all arrive as unparsed text.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "GetAPPParamIniResult",strict = false)
public class ParamIni {
    @Element(name = "DsShareURL", required = false)
    public String dsShareURL;
    @Element(name = "NrVersaoMin", required = false)
    public String nrVersaoMin;
    @Element(name = "DsEmail", required = false)
    public String dsEmail;
    /**
     * Kept as one raw string; any structure inside it is left to the reader to parse.
     */
    @Element(name = "DsJsonIni", required = false)
    public String dsJsonIni;
    @Element(name = "NrIPLatitude", required = false)
    public String nrIPLatitude;
    @Element(name = "NrIPLongitude", required = false)
    public String nrIPLongitude;
    @Element(name = "DsShareTexto", required = false)
    public String dsShareTexto;
    @Element(name = "CdTipoLayout", required = false)
    public String cdTipoLayout;
    @Element(name = "DsAPIKeyGoogleApp", required = false)
    public String dsAPIKeyGoogleApp;
}
