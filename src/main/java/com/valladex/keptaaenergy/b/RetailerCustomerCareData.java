package com.valladex.keptaaenergy.b;

/**
 * Plain holder for one retailer's customer care entry: its name, phone number and logo URL, kept
 * as display text.
 */
public class RetailerCustomerCareData {
    private String companyName;
    private String companyNumber;
    private String companyLogo;

    public RetailerCustomerCareData(String name, String phoneNumber, String logo) {
        this.companyName = name;
        this.companyNumber = phoneNumber;
        this.companyLogo = logo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getCompanyNumber() {
        return companyNumber;
    }

    public String getCompanyLogo() {
        return companyLogo;
    }
}
