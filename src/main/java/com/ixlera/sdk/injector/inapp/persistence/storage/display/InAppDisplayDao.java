package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import qj.b_2;
import qj.m_2;

public interface InAppDisplayDao {

    /**
     * Counts only displays after the window start, matching either clientUuid or clientId.
     */
    m_2<Integer> getDisplayCountForCampaign(String clientUuid, String clientId, String campaignHash, Long timeWindowStartEpoch);

    m_2<Integer> getDisplayLifetimeCountForCampaign(String clientUuid, String clientId, String campaignHash);

    b_2 insertDisplayedInApp(InAppDisplay displayedInApp);

    b_2 deleteDisplayedInApp(InAppDisplay displayedInApp);

    /**
     * Keeps the newest rows by id and deletes the rest.
     */
    b_2 deleteDisplayedInAppAboveLimit(Integer limit);

    b_2 updateClientIdInRowsWithUuid(String clientUuid, String clientId);
}
