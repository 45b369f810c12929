/*
 * Holds one parking record as plain mutable fields with getters and setters and no checks.
 * toString lists every field except the provider object, for logging.
 */
package de.dallatix.gps.mde.mpark;

import java.util.Date;

/**
 * One parking record found by a provider. State: 0 none/invalid, 1 valid, 2 no longer valid,
 * 3 resident permit. A null end date means open-ended.
 */
public class ParkEntry {
    /**
     * setState stores any int; nothing here limits it to the listed codes.
     */
    private int state;
    private String licensePlate;
    private String zone;
    /**
     * Free text, kept apart from startDate and endDate and not computed from them.
     */
    private String duration;
    private Date startDate;
    private Date endDate;
    /**
     * The provider's name as text, separate from providerImpl, the BaseParkingProvider object.
     */
    private String provider;
    /**
     * Left out of toString.
     */
    private BaseParkingProvider providerImpl;

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }

    public String getLicensePlate() {
        return licensePlate;
    }

    public void setLicensePlate(String licensePlate) {
        this.licensePlate = licensePlate;
    }

    public String getZone() {
        return zone;
    }

    public void setZone(String zone) {
        this.zone = zone;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }

    public BaseParkingProvider getProviderImpl() {
        return providerImpl;
    }

    public void setProviderImpl(BaseParkingProvider providerImpl) {
        this.providerImpl = providerImpl;
    }

    @Override
    public String toString() {
        // Dates print through Date.toString, in the default time zone.
        return "ParkEntry{state=" + state + ", licensePlate=" + licensePlate + ", zone=" + zone + ", duration=" + duration
                + ", startDate=" + startDate + ", endDate=" + endDate + ", provider=" + provider + "}";
    }
}
