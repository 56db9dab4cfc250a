package com.lanvebex.i3dx.appsservices.dto;

import com.lanvebex.i3dx.appsmodel.repository.BusinessExperience;

import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Pager for business experiences
 * 
 * 
 */
public class BusinessExperiencesPager {
    private int count;

    /**
     * Package-private, so classes in this package can replace or change the list; getData only
     * wraps it read-only.
     */
    List<BusinessExperienceDto> data;

    /**
     * Every entry is mapped without a user, so granted is false for all of them.
     */
    public BusinessExperiencesPager(int pCount, List<BusinessExperience> pExperiences) {
        this(pCount, pExperiences,BusinessExperienceDto::new);
    }

    public BusinessExperiencesPager(int pCount, List<BusinessExperience> pExperiences, String pUser) {
        // The user is captured by the lambda, and isGranted is called once per experience while
        // the list is built.
        this(pCount, pExperiences, be -> new BusinessExperienceDto(be, pUser));
    }

    private BusinessExperiencesPager(int pCount, List<BusinessExperience> pExperiences, Function<? super BusinessExperience,? extends BusinessExperienceDto> pFcn) {
        count = pCount;
        // The mapping runs once here, so later changes to pExperiences are not seen; a null list
        // throws NullPointerException.
        data = pExperiences.stream().map(pFcn).collect(Collectors.toList());
    }

    public int getCount() {
        return count;
    }

    public List<BusinessExperienceDto> getData() {
        // Returns a read-only view on each call; changes to data are still seen through it, but
        // adding through it throws.
        return Collections.unmodifiableList(data);
    }

    /**
     * Class to transfer relevant data for a business experience
     * 
     * 
     */
    public static class BusinessExperienceDto {
        private String id;
        private String title;
        private String version;
        private String uuid;
        private boolean granted;

        /**
         * Constructor with business experience as input
         * 
         * @param pBE
         */
        public BusinessExperienceDto(BusinessExperience pBE) {
            // uuid is taken from getName and id from getAttrId, so the JSON field names do not
            // match the source getters.
            this.uuid = pBE.getName();
            this.id = pBE.getAttrId();
            this.title = pBE.getTitle();
            this.version = pBE.getVersion();
            // Defaults to not granted; only the user-aware constructor changes it.
            this.granted = false;
        }

        /**
         * Constructor with business experience as input and additional granted field
         * 
         * @param pBE  business experience
         * @param pUser to determine granted
         */
        public BusinessExperienceDto(BusinessExperience pBE, String pUser) {
            this(pBE);
            this.setGranted(pBE.isGranted(pUser));
        }

        /**
         * Gets the value of the attrId property.
         * 
         */
        public String getId() {
            return id;
        }

        /**
         * Gets the value of the version property.
         * 
         */
        public String getVersion() {
            return version;
        }

        /**
         * Gets the value of the title property.
         * 
         */
        public String getTitle() {
            return title;
        }

        /**
         * Gets the value of the name property.
         * 
         */
        public String getUuid() {
            return uuid;
        }

        /**
         * Gets the value of the granted property.
         * 
         */
        public boolean getGranted() {
            return granted;
        }

        /**
         * Sets the value of the granted property.
         * 
         */
        private void setGranted(boolean value) {
            granted = value;
        }

    }
}
