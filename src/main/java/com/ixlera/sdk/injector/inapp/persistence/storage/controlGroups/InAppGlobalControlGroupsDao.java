package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import java.util.List;

import qj.b_2;
import qj.m_2;

public interface InAppGlobalControlGroupsDao {

    b_2 saveInAppGCGInfo(InAppGCGStorageInfo info);

    b_2 saveInAppGCGInfos(List<InAppGCGStorageInfo> info);

    m_2<List<InAppGCGStorageInfo>> searchForInAppGCG(List<String> controlGroupUuid, String clientUuid);

    /**
     * Deletes rows whose expiration is strictly below the argument. Rows with a null expiration
     * are always kept.
     */
    b_2 clearExpiredGCG(Long expiration);

    b_2 clearGCGForUuid(String clientUuid);
}
