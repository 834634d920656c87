/*
 * Serializable holder for a user's head value and cellphone, filled from a JSON object by
 * parseJSON.
 */
package com.zentafen.taxi.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo implements Serializable {

    private static final long serialVersionUID = -3903334898663041455L;

    private String head;
    private String cellphone;

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getCellphone() {
        return cellphone;
    }

    public void setCellphone(String cellphone) {
        this.cellphone = cellphone;
    }

    /**
     * Returns null only for a null object. A key that is absent or JSON null yields an empty
     * string, since isNull covers both cases. If getString still fails, the entry is returned with
     * whatever was set before the failure.
     */
    public static UserInfo parseJSON(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        UserInfo entry = new UserInfo();
        try {
            entry.setCellphone(jsonObject.isNull("cellphone") ? "" : jsonObject.getString("cellphone"));
            entry.setHead(jsonObject.isNull("head") ? "" : jsonObject.getString("head"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return entry;
    }
    
    @Override
    public String toString() {
    	return "UserInfo[head="+head+", cellphone="+cellphone+"]";
    }
}
