/*
 * Root of every parsed answer. Unknown elements are ignored, and Body stays null when it is
 * missing.
 */
package net.midemex.response.generic;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

/**
 * Envelope resposta
 */
@Root(name = "Envelope", strict = false)
public class GenericResponseEnvelope {

    @Element(name = "Body", required = false)
    public GenericResponseBody body;
}
