/*
 * Gathers the row elements placed directly under <data> into listPlaces, which stays null when
 * none are present.
 */
package net.midemex.model;

import java.util.ArrayList;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(name = "data", strict = false)
public class GetGPDPlaceModel {

    @ElementList(inline=true, required = false)
    public ArrayList<GetGPDPlaceRowModel> listPlaces;
}
