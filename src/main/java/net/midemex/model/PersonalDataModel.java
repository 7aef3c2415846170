/*
 * Holds one person's profile as Simple XML reads it from an answer, with strict = false letting
 * unknown elements pass. Every element is optional. An absent one leaves its String field null and
 * its int field 0, so a 0 cannot be told apart from a missing value.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PersonalDataModel {
    @Element(name = "DsNome", required = false)
    public String dsNome;
    @Element(name = "NrTelefone", required = false)
    public String nrTelefone;
    @Element(name = "CdPaisIdioma", required = false)
    public String cdPaisIdioma;
    @Element(name = "DsURLFoto", required = false)
    public String dsURLFoto;
    @Element(name = "CdTipoLoginOrigem", required = false)
    public int cdTipoLoginOrigem;
    @Element(name = "StSenhaPortal", required = false)
    public int stSenhaPortal;
    @Element(name = "StSenhaAutorizacao", required = false)
    public int stSenhaAutorizacao;
    @Element(name = "DsTextoSenhaPortal", required = false)
    public String dsTextoSenhaPortal;
    @Element(name = "DsTextoSenhaAut", required = false)
    public String dsTextoSenhaAut;
}
