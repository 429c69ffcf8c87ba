/*
 * Holds the text of one retailer plan listing in eleven String fields, each set once by the
 * constructor and read back only through getters; with no setters and private fields, an instance
 * keeps its values for life.
 */
package com.valladex.keptaaenergy.b;

public class RetailerPlan {
    private String retailerName;
    private String retailerLogo;
    private String planName;
    /**
     * Rates, fees, term and the other plan values are text, not numbers, so nothing here parses or
     * checks them; any arithmetic on them must parse first.
     */
    private String planRate;
    private String planRateAdditionalInfo;
    private String planType;
    private String planTerm;
    private String planMonthlyFee;
    private String planCancellation;
    private String planGreenFee;
    private String planIncentive;

    /**
     * All eleven parameters are Strings, so two swapped arguments still compile; the argument
     * order must follow the field order above, and nulls are stored as given.
     */
    public RetailerPlan(String retailerName, String retailerLogo, String planName, String planRate, String planRateAdditionalInfo, String planType, String planTerm, String planMonthlyFee, String planCancellation, String planGreenFee, String planIncentive) {
        this.retailerName = retailerName;
        this.retailerLogo = retailerLogo;
        this.planName = planName;
        this.planRate = planRate;
        this.planRateAdditionalInfo = planRateAdditionalInfo;
        this.planType = planType;
        this.planTerm = planTerm;
        this.planMonthlyFee = planMonthlyFee;
        this.planCancellation = planCancellation;
        this.planGreenFee = planGreenFee;
        this.planIncentive = planIncentive;
    }

    public String getRetailerName() {
        return retailerName;
    }

    public String getRetailerLogo() {
        return retailerLogo;
    }

    public String getPlanName() {
        return planName;
    }

    public String getPlanRate() {
        return planRate;
    }

    public String getPlanRateAdditionalInfo() {
        return planRateAdditionalInfo;
    }

    public String getPlanType() {
        return planType;
    }

    public String getPlanTerm() {
        return planTerm;
    }

    public String getPlanMonthlyFee() {
        return planMonthlyFee;
    }

    public String getPlanCancellation() {
        return planCancellation;
    }

    public String getPlanGreenFee() {
        return planGreenFee;
    }

    public String getPlanIncentive() {
        return planIncentive;
    }
}
