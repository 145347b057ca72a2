/*
 * A plain mutable holder for one user's profile, password and session token. Each getter returns
 * the value last passed to its setter, with no checks, conversion or copying. Until something sets
 * them, every String is null and both acceptance flags are false.
 */
package com.selsaria.viewerplus.core.user;

/**
 * The logged-in user as the user management server describes it, plus the password and session
 * token kept for the automatic login.
 */
public class VPUser {

    private String id;
    private String username;
    private String password;
    private String sessionToken;
    private boolean hasAcceptedPrivacy;
    private boolean hasAcceptedThirdPartyPrivacy;
    private String gender;
    private String email;
    private String phone;
    /**
     * Kept as the String it was set with; nothing here parses or checks a date format.
     */
    private String birthdate;
    private String country;
    private String city;
    private String province;
    private String address;
    private String zip;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    public void setSessionToken(String sessionToken) {
        this.sessionToken = sessionToken;
    }

    /**
     * The boolean accessors are named hasAccepted... instead of get or is; they return the field
     * as set, false on a new object.
     */
    public boolean hasAcceptedPrivacy() {
        return hasAcceptedPrivacy;
    }

    public void setHasAcceptedPrivacy(boolean hasAcceptedPrivacy) {
        this.hasAcceptedPrivacy = hasAcceptedPrivacy;
    }

    public boolean hasAcceptedThirdPartyPrivacy() {
        return hasAcceptedThirdPartyPrivacy;
    }

    public void setHasAcceptedThirdPartyPrivacy(boolean hasAcceptedThirdPartyPrivacy) {
        this.hasAcceptedThirdPartyPrivacy = hasAcceptedThirdPartyPrivacy;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getBirthdate() {
        return birthdate;
    }

    public void setBirthdate(String birthdate) {
        this.birthdate = birthdate;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    @Override
    public String toString() {
        // Only id and username go into the text, so logging a VPUser leaves out the password,
        // session token and contact fields. For example, id "7" and username "u1" give
        // VPUser[id=7, username=u1].
        return "VPUser[id=" + id + ", username=" + username + "]";
    }
}
