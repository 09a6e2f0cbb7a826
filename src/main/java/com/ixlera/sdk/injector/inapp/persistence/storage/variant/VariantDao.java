/*
 * Declares reactive access to stored variant records: reads return RxJava Single lists, and
 * writes, which cover bulk insert, save, update, delete and clearing by expiration time, return
 * Completable.
 */
package com.ixlera.sdk.injector.inapp.persistence.storage.variant;

import java.util.List;

import io.reactivex.Completable;
import io.reactivex.Single;

public interface VariantDao {

    Single<List<VariantContainer>> getAllVariants();

    Single<List<VariantContainer>> searchForVariant(String clientUuid, String campaignHash);

    Completable insertVariants(List<VariantContainer> containers);

    Completable saveVariant(VariantContainer variant);

    Completable updateVariantContainer(VariantContainer variant);

    Completable deleteVariantContainer(VariantContainer variant);

    Completable clearExpiredVariants(Long expirationTime);
}
