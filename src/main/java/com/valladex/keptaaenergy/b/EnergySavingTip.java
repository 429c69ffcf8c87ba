package com.valladex.keptaaenergy.b;

/**
 * Plain holder for one energy saving tip, kept as display text.
 */
public class EnergySavingTip {
    private String title;
    private String description;

    public EnergySavingTip(String title, String description) {
        this.title = title;
        this.description = description;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
