/*
 * One code and text pair read from optional XML elements; the code reads as 0 when its element is
 * absent.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class ReproveAttestModel {
    @Element(name = "CdTipoCorridaAtestoReprova", required = false)
    public int cdTipoCorridaAtestoReprova;
    @Element(name = "DsTipoCorridaAtestoReprova", required = false)
    public String dsTipoCorridaAtestoReprova;
}
