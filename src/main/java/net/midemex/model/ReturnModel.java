/*
 * Carries a call outcome: a success flag, a message, and optional data, extra text and list. Each
 * longer constructor sets one more field; fields not passed keep "" or an empty list.
 */
package net.midemex.model;

import java.util.ArrayList;

public class ReturnModel {
    public Boolean success;
    public String message;
    public String data = "";
    public String extra = "";
    /**
     * Raw list type, so elements come back as Object and need casts when read.
     */
    public ArrayList dataList = new ArrayList();

    public ReturnModel(Boolean success, String message) {
        this.success = success;
        this.message = message;
    }

    public ReturnModel(Boolean success, String message, String data) {
        this.success = success;
        this.message = message;
        this.data = data;
    }

    public ReturnModel(Boolean success, String message, String data, String extra) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.extra = extra;
    }

    public ReturnModel(Boolean success, String message, String data, String extra, ArrayList dataList) {
        this.success = success;
        this.message = message;
        this.data = data;
        this.extra = extra;
        this.dataList = dataList;
    }
}
