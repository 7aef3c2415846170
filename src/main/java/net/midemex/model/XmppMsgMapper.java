/*
 * Maps a msg element with Simple XML into six optional string fields, and can separately pull the
 * first three c values out of the raw message text.
 */
package net.midemex.model;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(name = "msg", strict = false)
public class XmppMsgMapper {
    @Element(name = "st", required = false)
    public String st;
    @Element(name = "dt", required = false)
    public String dt;
    @Element(name = "c", required = false)
    public String c;
    @Element(name = "ref", required = false)
    public String ref;
    @Element(name = "cf", required = false)
    public String cf;
    @Element(name = "ce", required = false)
    public String ce;
    /**
     * These fields have no annotations, so only setCValues sets them. They stay null when fewer
     * than three c elements are present.
     */
    public String c1, c2, c3;

    // Extracts the first three <c> values from the raw message XML
    public void setCValues(String s){
        String[] split = s.split("<c>");
        // More than three pieces means at least three <c> openings. For example,
        // "<msg><c>a</c><c>b</c><c>c</c></msg>" splits into four pieces. Piece 0 is the text
        // before the first <c>, and after stripping, pieces 1 to 3 are "a", "b" and "c".
        if(split.length>3){
            for(int i=0; i<split.length; i++){
                s = split[i];
                s = s.replace("</c>", "");
                s = s.replace("</msg>", "");
                s = s.replace("<![CDATA[", "");
                s = s.replace("]]>", "");
                split[i] = s;
            }
            c1 = split[1];
            c2 = split[2];
            c3 = split[3];
        }
    }
}
