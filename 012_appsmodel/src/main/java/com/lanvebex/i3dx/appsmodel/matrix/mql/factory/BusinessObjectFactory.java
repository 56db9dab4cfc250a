package com.lanvebex.i3dx.appsmodel.matrix.mql.factory;

import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.model.Person;
import com.lanvebex.i3dx.appsmodel.model.PersonWithUID;
import com.lanvebex.i3dx.appsmodel.repository.FactoryRepository;
import com.lanvebex.i3dx.appsmodel.util.EnvPropertyUtil;

import java.util.Optional;

import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory is used to instantiate persons. Its role is to initialize User UID with lazy init and then to return persons with UID
 * if this attribute is activated.
 */
public final class BusinessObjectFactory {

    private static final Logger logger = LoggerFactory.getLogger(BusinessObjectFactory.class);

    private static final boolean IS_USER_UID_ACTIVATED_DEFAULT = false;

    /**
     * The instance is created eagerly; only the flag is set up lazily.
     */
    private static BusinessObjectFactory instance = new BusinessObjectFactory();

    /**
     * Stays empty until the first read or an explicit set; from then on it holds the value that is
     * returned.
     */
    private Optional<Boolean> isUserUIDActivated = Optional.empty();

    private BusinessObjectFactory() {
    }

    public static BusinessObjectFactory getInstance() {
        return instance;
    }

    public boolean isUserUIDActivated() {
        // The lazy initialiser runs each time the flag is still empty; this check-then-set has no
        // synchronisation.
        return isUserUIDActivated.orElseGet(this::setUserUIDActivatedLazyInit);
    }

    public void setUserUIDActivated(final Matrix context) {
        isUserUIDActivated = Optional.of(FactoryRepository.getInstance().getFeatureRepository(context)
                .isUserUIDActivated());
        logger.debug("set isUserUIDActivated = {}", isUserUIDActivated);
    }

    /**
     * Authenticates as DB admin and, in a cloud environment, reads the isUserUIDActivated flag
     * from the feature repository. Falls back to the default value otherwise.
     * @return the isUserUIDActivated flag
     */
    private boolean setUserUIDActivatedLazyInit() {
        final Matrix context = new Matrix();
        try {
            context.authenticateAsDBAdmin();
            if(EnvPropertyUtil.isCloud(context.getContext())) {
                // Outside a cloud environment the repository is never queried, so the flag falls
                // back to the default.
                setUserUIDActivated(context);
            }
        } catch (final MatrixException e) {
            // An authentication or lookup failure is only logged and does not propagate; the
            // default value is used instead.
            logger.error("Error when lazy init:", e);
        }
        // Stores the fallback value so later calls skip authentication.
        if (!isUserUIDActivated.isPresent()) {
            isUserUIDActivated = Optional.of(IS_USER_UID_ACTIVATED_DEFAULT);
        }
        return isUserUIDActivated.orElse(IS_USER_UID_ACTIVATED_DEFAULT);
    }

    public Person getPerson(final String name) {
        if (this.isUserUIDActivated()) {
            // The flag decides at each call which Person subtype is built.
            return new PersonWithUID(name);
        }
        return new Person(name);
    }

    public Person getPerson(final IBusinessObject businessObject) {
        if (this.isUserUIDActivated()) {
            return new PersonWithUID(businessObject);
        }
        return new Person(businessObject);
    }

}
