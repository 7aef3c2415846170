/*
 * Maps one reply element onto eleven optional int and string fields and adds one local flag of its
 * own. Missing int elements leave 0 and missing strings null.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PaymentMethod {
    @Element(name = "CdFormaPagamento", required = false)
    public int cdFormaPagamento;
    @Element(name = "DsCodigoPagamento", required = false)
    public String dsCodigoPagamento;
    @Element(name = "StContrato", required = false)
    public int stContrato;
    @Element(name = "CdTipoFormaPagamento", required = false)
    public int cdTipoFormaPagamento;
    @Element(name = "DsFormaPagamento", required = false)
    public String dsFormaPagamento;
    @Element(name = "DsFormaPagamentoGrupo", required = false)
    public String dsFormaPagamentoGrupo;
    @Element(name = "DsFormaPagamentoObs", required = false)
    public String dsFormaPagamentoObs;
    @Element(name = "DsTipoFormaPagamento", required = false)
    public String dsTipoFormaPagamento;
    @Element(name = "NrContrato", required = false)
    public String nrContrato;
    /**
     * These two St flags are strings while StContrato is an int, so checks on them compare text.
     */
    @Element(name = "StCartaoCreditoAPP", required = false)
    public String stCartaoCreditoAPP;
    @Element(name = "StClassificador", required = false)
    public String stClassificador;
    /**
     * Carries no element annotation, so every deserialized object starts with false here.
     */
    public Boolean isChild = false;
}
