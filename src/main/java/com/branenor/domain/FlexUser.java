package com.branenor.domain;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The logged-in user; written to the phone under "user".
 */
public class FlexUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String user_id;
    private int tagId;

    private String firstname;
    private String lastname;
    private String email;

    // The address of the profile picture, null when the user has none.
    private String picture;

    /**
     * Setup the user attributes with JSONObject, obj.
     *
     * @param obj Object which includes the user details: id, firstname, lastname, email, picture
     */
    public void setFlexUserWithJSON(JSONObject obj) {
        try {
            this.setUser_id(obj.getString("id"));
            this.setFirstname(obj.getString("firstname"));
            this.setLastname(obj.getString("lastname"));
            this.setEmail(obj.getString("email"));

            if (!obj.isNull("picture")) {
                this.setPicture(obj.getString("picture"));
            } //end if
        } catch (JSONException e) {

        } //end try
    } //end setFlexUserWithJSON();

    public String getUser_id() {
        return user_id;
    } //end getUser_id();

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    } //end setUser_id();

    public void setTagId(int tagId) {
        this.tagId = tagId;
    } //end setTagId();

    public String getFirstname() {
        return firstname;
    } //end getFirstname();

    public void setFirstname(String firstname) {
        this.firstname = firstname;
    } //end setFirstname();

    public String getLastname() {
        return lastname;
    } //end getLastname();

    public void setLastname(String lastname) {
        this.lastname = lastname;
    } //end setLastname();

    public String getEmail() {
        return email;
    } //end getEmail();

    public void setEmail(String email) {
        this.email = email;
    } //end setEmail();

    public String getPicture() {
        return picture;
    } //end getPicture();

    public void setPicture(String picture) {
        this.picture = picture;
    } //end setPicture();
} //end FlexUser();
