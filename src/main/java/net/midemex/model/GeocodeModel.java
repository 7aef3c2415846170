/*
 * Receives a <data> reply element and reads six of its children as strings; the root is non-strict
 * and each element optional, so unknown children are skipped and absent ones stay null.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "data", strict = false)
public class GeocodeModel {

    @Element(name = "dsBairro", required = false)
    public String dsBairro;

    @Element(name = "dsLogradouro", required = false)
    public String dsLogradouro;

    @Element(name = "dsCidade", required = false)
    public String dsCidade;

    @Element(name = "nrCEP", required = false)
    public String nrCEP;

    @Element(name = "nrNumero", required = false)
    public String nrNumero;

    @Element(name = "dsEnderecoFormatado", required = false)
    public String dsEnderecoFormatado;

}
