/*
 * Plain mutable holder with no behaviour, pairing a map MarkerOptions with loose values.
 */
package net.midemex.model;

import com.google.android.gms.maps.model.MarkerOptions;

public class XmppMapper {
    public Integer cp;
    public MarkerOptions marker;
    public Double lg, lt, sd, cs;
    public String st, sp, cf, dt;
    public int fx, ac, sv, tv;
}
