/*
 * Builds one serializable notification record from either a string map or an XmppMsgMapper. The
 * map constructor reads ten keys, leaving any missing one null.
 */
package net.midemex.model;

import androidx.annotation.NonNull;

import java.io.Serializable;
import java.util.Map;

public class PushMapper implements Serializable {
    public String tipo;
    public String title;
    public String body;
    public String sound;
    public String status;
    public String id;
    public String dt;
    public String c0;
    public String c1;
    public String c2;

    public PushMapper(Map<String, String> data) {
        this.tipo = data.get("tipo");
        this.title = data.get("title");
        this.body = data.get("body");
        this.sound = data.get("sound");
        this.status = data.get("status");
        this.id = data.get("id");
        this.dt = data.get("dt");
        this.c0 = data.get("c0");
        this.c1 = data.get("c1");
        this.c2 = data.get("c2");
    }

    /**
     * Fills only six fields, leaving tipo, title, body and sound null, and reorders the numbered
     * ones: c0 takes c2, c1 takes c3 and c2 takes c1.
     */
    public PushMapper(XmppMsgMapper xmppMsgMapper) {
        this.status = xmppMsgMapper.st;
        this.id = xmppMsgMapper.c;
        this.dt = xmppMsgMapper.dt;
        this.c0 = xmppMsgMapper.c2;
        this.c1 = xmppMsgMapper.c3;
        this.c2 = xmppMsgMapper.c1;
    }

    @NonNull
    @Override
    public String toString() {
        // Delegates to Object, so the text shows class name and hash code, not the field values.
        return super.toString();
    }
}
