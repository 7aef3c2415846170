/*
 * A selectable preference read from XML: its code and text are parsed, while its selection flag is
 * kept only in memory.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class PreferenceModel {
    @Element(name = "CdAtendimentoPreferencia", required = false)
    public int cdAtendimentoPreferencia;
    @Element(name = "DsAtendimentoPreferencia", required = false)
    public String dsAtendimentoPreferencia;
    /**
     * Checkbox state, not parsed.
     */
    public boolean isSelected = false;

    /**
     * Equal by code, so a reloaded list matches the selected preferences kept in AttendanceService.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof PreferenceModel && ((PreferenceModel) o).cdAtendimentoPreferencia == cdAtendimentoPreferencia;
    }

    /**
     * The hash is the code itself, so preferences that are equal by code share a hash and hashed
     * lookups agree with equals.
     */
    @Override
    public int hashCode() {
        return cdAtendimentoPreferencia;
    }
}
