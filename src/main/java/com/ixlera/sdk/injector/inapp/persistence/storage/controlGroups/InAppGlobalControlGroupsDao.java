/*
 * Declares the storage operations for control-group records: save one or many, look up a client's
 * records across several control groups, and delete by expiry cutoff or by client.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.controlGroups;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface InAppGlobalControlGroupsDao {

    Completable saveInAppGCGInfo(InAppGCGStorageInfo info);

    Completable saveInAppGCGInfos(List<InAppGCGStorageInfo> info);

    Single<List<InAppGCGStorageInfo>> searchForInAppGCG(List<String> controlGroupUuid, String clientUuid);

    Completable clearExpiredGCG(Long expiration);

    Completable clearGCGForUuid(String clientUuid);
}
