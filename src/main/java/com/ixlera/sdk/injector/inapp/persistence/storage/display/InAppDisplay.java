/*
 * Holds one row of the display table: which campaign was shown, to which client identifiers, and
 * when. The id stays 0 until it is set, and the insert in InAppDisplayDao_Impl turns an id of 0
 * into NULL so that the database assigns the next key.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import java.util.Date;

public class InAppDisplay {

    private int id;
    private String campaignHash;
    private String clientUuid;
    private String clientId;
    /**
     * Stored as a number through TimeStampConverter.toTimestamp, and a null date becomes a NULL
     * column.
     */
    private Date displayTime;

    public InAppDisplay(String campaignHash, String clientUuid, String clientId, Date displayTime) {
        this.campaignHash = campaignHash;
        this.clientUuid = clientUuid;
        this.clientId = clientId;
        this.displayTime = displayTime;
    }

    public String getCampaignHash() {
        return campaignHash;
    }

    public String getClientId() {
        return clientId;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public Date getDisplayTime() {
        return displayTime;
    }

    public int getId() {
        return id;
    }

    public void setCampaignHash(String campaignHash) {
        this.campaignHash = campaignHash;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setDisplayTime(Date displayTime) {
        this.displayTime = displayTime;
    }

    public void setId(int id) {
        this.id = id;
    }

}
