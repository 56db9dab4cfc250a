/*
 * Declares a cache entry stored as a business object, with a key, a string value, a UUID and a
 * TTL. The expiry check, serialize and remove each have two forms, one using a caller-supplied
 * admin Matrix. lockPerform runs an operation under a timeout, returning an Optional.
 */
package com.lanvebex.i3dx.appsmodel.repository;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;

import java.util.Optional;
import java.util.function.Supplier;

public interface CacheManager extends IBusinessObject {

    @Override
    void hydrate(IBusinessObject source);

    @Override
    String dump();

    String getUUID();

    long getTTL();

    boolean isExpired(final String theCreatedOnAsString);

    void serialize();

    void remove();

    boolean isExpired(final Matrix pAdminMatrix, final String theCreatedOnAsString);

    void serialize(final Matrix pAdminMatrix);

    void remove(final Matrix pAdminMatrix);

    String getValue();

    void setValue(String newValue);

    void setKey(final String theCacheKey);

    boolean isGrouped(String clearKey);

    <T> Optional<T> lockPerform(Supplier<T> operation, long timeout) throws InterruptedException;
}
