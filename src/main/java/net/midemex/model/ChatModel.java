package net.midemex.model;

import java.io.Serializable;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Serializable: it travels as an intent extra.
 */
@Root(strict = false)
public class ChatModel implements Serializable {
    @Element(name = "CdStatus", required = false)
    public int cdStatus;
    @Element(name = "DsUsuario", required = false)
    public String dsUsuario;
    @Element(name = "DsMsg", required = false)
    public String dsMsg;
    @Element(name = "HrMsg", required = false)
    public String hrMsg;
}
