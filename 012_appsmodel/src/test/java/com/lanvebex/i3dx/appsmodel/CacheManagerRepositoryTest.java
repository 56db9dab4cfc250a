/*
 * Writes two cache manager objects with different tags through CacheManagerRepositoryImpl, reads
 * them back with getCaches by tag, and checks exists and fetch on a freshly built instance. A
 * second test checks that a saved on-behalf key replaces the result of an earlier read.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsdrivers.matrix.mql.MQLDriver;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.CacheManager;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository;
import com.lanvebex.i3dx.appsmodel.repository.CacheManagerRepository.CacheTag;
import com.lanvebex.i3dx.appsmodel.repository.mql.CacheManagerRepositoryImpl;
import com.lanvebex.i3dx.appsmodel.repository.mql.FeatureRepositoryImpl;

import matrix.db.Context;

/** The MQL cache manager repository reads back, by tag, the keys it wrote through the kernel. */
class CacheManagerRepositoryTest {

    @Test
    void cachesAreReadBackByTag() throws Exception {
        Context ctx = new Context("", "creator", "");
        CacheManagerRepository repository = new CacheManagerRepositoryImpl(new Matrix(ctx));
        // getCacheManager only builds the object; create writes it after its value has been set.
        CacheManager product = repository.getCacheManager("prices", CacheTag.PRODUCT);
        product.setValue("1");
        repository.create(product);
        CacheManager affinity = repository.getCacheManager("prefs", CacheTag.AFFINITY);
        affinity.setValue("2");
        repository.create(affinity);

        // PRODUCT must give only prices, while ANY is checked with containsAll, since objects
        // written by other tests may also be present.
        assertEquals(Set.of("prices"), keys(repository.getCaches(new MQLDriver(ctx), CacheTag.PRODUCT)));
        assertTrue(keys(repository.getCaches(new MQLDriver(ctx), CacheTag.ANY)).containsAll(Set.of("prices", "prefs")));
        // A new instance with the same key and tag finds the stored object, and fetch fills in its
        // value, 1.
        CacheManager read = repository.getCacheManager("prices", CacheTag.PRODUCT);
        assertTrue(repository.exists(read));
        repository.fetch(read);
        assertEquals("1", read.getValue());
    }

    @Test
    void aSavedOnBehalfKeyIsReadAfterAnEarlierRead() {
        Matrix matrix = new Matrix(new Context("", "creator", ""));
        // The first read comes before any save, so its result must not hide the key that is saved
        // next.
        FeatureRepositoryImpl.getOnBehalfKey(matrix);
        new FeatureRepositoryImpl(matrix).savePassportOnbehalfKey(matrix, "key-1");
        assertEquals("key-1", FeatureRepositoryImpl.getOnBehalfKey(matrix));
    }

    private static Set<String> keys(Set<CacheManager> caches) {
        // Each cache's key comes from its Cache Key attribute.
        return caches.stream().map(c -> c.getAttribute("Cache Key")).collect(Collectors.toSet());
    }
}
