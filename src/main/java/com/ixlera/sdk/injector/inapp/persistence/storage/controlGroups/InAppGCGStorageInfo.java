/*
 * Holds one stored control-group membership record: a client uuid, a control group uuid, a
 * nullable membership flag and an expiration date, with getters and setters that the storage layer
 * uses to write rows and rebuild them.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import java.util.Date;

public class InAppGCGStorageInfo {
    private String clientUuid;

    private String controlGroupUuid;

    /**
     * Boxed so that a record can have no answer: null is stored as NULL, false as 0 and true as 1.
     */
    private Boolean inGCG;

    private Date expiration;

    public InAppGCGStorageInfo(String clientUuid, String controlGroupUuid, Boolean isInGCG, Date expiration) {

        this.clientUuid = clientUuid;
        this.controlGroupUuid = controlGroupUuid;
        this.inGCG = isInGCG;
        this.expiration = expiration;
    }

    public String getClientUuid() {
        return clientUuid;
    }

    public String getControlGroupUuid() {
        return controlGroupUuid;
    }

    public Date getExpiration() {
        return expiration;
    }

    public Boolean isInGCG() {
        return inGCG;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setControlGroupUuid(String controlGroupUuid) {
        this.controlGroupUuid = controlGroupUuid;
    }

    public void setExpiration(Date expiration) {
        this.expiration = expiration;
    }

    public void setInGCG(Boolean inGCG) {
        this.inGCG = inGCG;
    }
}
