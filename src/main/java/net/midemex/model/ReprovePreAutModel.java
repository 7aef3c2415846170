/*
 * One code and text pair read from optional XML elements; the code is 0 when absent.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ReprovePreAutModel {
    @Element(name = "CdTipoCorridaDesaprovacao", required = false)
    public int cdTipoCorridaDesaprovacao;
    @Element(name = "DsTipoCorridaDesaprovacao", required = false)
    public String dsTipoCorridaDesaprovacao;
}
