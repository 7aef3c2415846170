/*
 * Status and message of an answer; Msg keeps its "" default when the element is absent.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class Vehicle {
    @Element(name = "Status", required = false)
    public String status;
    @Element(name = "Msg", required = false)
    public String msg = "";
}
