/*
 * Declares the reactive operations on recorded displays: per-campaign counts, either in a time
 * window or over all time, matched by either client identifier, plus insert, delete, trimming to a
 * row limit and back-filling clientId. Nothing touches the database until the returned Single or
 * Completable is subscribed.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.display;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface InAppDisplayDao {

    Single<Integer> getDisplayCountForCampaign(String clientUuid, String clientId, String campaignHash, Long timeWindowStartEpoch);

    Single<Integer> getDisplayLifetimeCountForCampaign(String clientUuid, String clientId, String campaignHash);

    Completable insertDisplayedInApp(InAppDisplay displayedInApp);

    Completable deleteDisplayedInApp(InAppDisplay displayedInApp);

    Completable deleteDisplayedInAppAboveLimit(Integer limit);

    Completable updateClientIdInRowsWithUuid(String clientUuid, String clientId);
}
