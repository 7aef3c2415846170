/*
 * A passenger row read from XML whose properties default to empty strings, so an absent element
 * leaves "" rather than null.
 */
package net.midemex.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * A passenger of a shared ride. Besides dsNomeSolicitante, ShareOthersScheduleFragment reads the
 * `var` properties named by the ride fields' dsTipoCampo through kotlin-reflect.
 */
@Root(strict = false)
class SubScheduledModel {
    @field:Element(name = "DsNomeSolicitante", required = false)
    var dsNomeSolicitante: String = ""
    @field:Element(name = "DsClassificador1", required = false)
    var dsClassificador1: String = ""
    @field:Element(name = "DsClassificador2", required = false)
    var dsClassificador2: String = ""
}
