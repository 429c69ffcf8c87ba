/*
 * Carries one user's profile, location, token and sign-in provider details as eight mutable String
 * fields. It can be built empty and filled field by field through setters, or filled at once by
 * the full constructor; getters just return the current values.
 */
package com.valladex.keptaaenergy.b;

public class UserData {
    private String userName;
    private String userEmail;
    private String userProvince;
    private String userCity;
    private String userToken;
    private String userPhotoUrl;
    private String userProviderName;
    private String userProviderID;

    /**
     * Leaves all eight fields null until setters fill them, so a getter read first may return
     * null.
     */
    public UserData() {
    }

    /**
     * Arguments run name, email, province, city, token, photo URL, provider name, provider ID; as
     * all are Strings, a swapped pair compiles without error.
     */
    public UserData(String userName, String userEmail, String userProvince, String userCity, String userToken,
                    String userPhotoUrl, String userProviderName, String userProviderID) {
        this.userName = userName;
        this.userEmail = userEmail;
        this.userProvince = userProvince;
        this.userCity = userCity;
        this.userToken = userToken;
        this.userPhotoUrl = userPhotoUrl;
        this.userProviderName = userProviderName;
        this.userProviderID = userProviderID;
    }

    public String getUserCity() {
        return this.userCity;
    }

    public String getUserEmail() {
        return this.userEmail;
    }

    public String getUserName() {
        return this.userName;
    }

    public String getUserPhotoUrl() {
        return this.userPhotoUrl;
    }

    public String getUserProviderID() {
        return this.userProviderID;
    }

    public String getUserProviderName() {
        return this.userProviderName;
    }

    public String getUserProvince() {
        return this.userProvince;
    }

    public String getUserToken() {
        return this.userToken;
    }

    /**
     * Setters store whatever they get, null or empty included, with no validation.
     */
    public void setUserCity(String userCity) {
        this.userCity = userCity;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserPhotoUrl(String userPhotoUrl) {
        this.userPhotoUrl = userPhotoUrl;
    }

    public void setUserProviderID(String userProviderID) {
        this.userProviderID = userProviderID;
    }

    public void setUserProviderName(String userProviderName) {
        this.userProviderName = userProviderName;
    }

    public void setUserProvince(String userProvince) {
        this.userProvince = userProvince;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }
}
