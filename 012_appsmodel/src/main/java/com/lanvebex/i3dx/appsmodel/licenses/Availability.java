package com.lanvebex.i3dx.appsmodel.licenses;

/**
 * Availability for a required {@link License}
 * <br>
 * <br>
 * It exposes free and in-use license count, the latter
 * corresponding to users for which the product is
 * assigned (explicitly/implicitly)
 */
public class Availability {

    /**
     * License corresponding to license required on the
     * route - then matched to DSLS license
     */
    private License license;

    /**
     * DSLS corresponding license
     */
    private DSLSLicense dsls;

    /**
     * License used/in use
     */
    private int inuse;

    /**
     * Free license (total = free+inuse)
     */
    private int free;

    /**
     * @return route license
     */
    public License getLicense() {
        return license;
    }

    /**
     * @return DSLS license
     */
    public DSLSLicense getDSLSLicense() {
        return dsls;
    }

    /**
     * @return total licenses
     */
    public int getTotal() {
        // Total is read live from the DSLS license rather than stored, so it can change after a
        // hydrate while free keeps its last computed value until the next computeFree.
        return dsls.getTotal();
    }

    /**
     * @return licenses in use
     */
    public int getInuse() {
        return inuse;
    }

    /**
     * Set licenses in use then updates free from total
     * @param inuse Licenses in use
     */
    public void setInuse(int inuse) {
        // Negative counters are stored as their absolute value
        this.inuse = Math.abs(inuse);
        computeFree();
    }

    /**
     * @return free licenses
     */
    public int getFree() {
        return free;
    }

    /**
     * @param dsls DSLS license used as base
     */
    public Availability(DSLSLicense dsls) {
        this.license = new License(dsls);
        this.dsls = dsls;
        this.inuse = 0;
        this.free = 0;
        computeFree();
    }

    /**
     * Swaps in a new DSLS license and rebuilds the route license from it, keeping the current
     * in-use count; free is recomputed against the new total.
     */
    public void hydrate(DSLSLicense dsls) {
        this.license = new License(dsls);
        this.dsls = dsls;
        computeFree();
    }

    /**
     * Free is clamped at zero, so over-assignment never shows a negative count: total 10 with 12
     * in use gives free 0, not -2.
     */
    private void computeFree() {
        this.free = Math.max(0, dsls.getTotal() - inuse);
    }

    /**
     * True only while at least one license is free; with total 0, or in-use at or above total,
     * this is false.
     */
    public boolean licensesAvailable() {
        return getFree()>0;
    }

    /**
     * Counts one more user as consuming a license, which lowers free by one until it reaches zero.
     */
    public void decreaseAvailability() {
        setInuse(getInuse()+1);
    }

    /**
     * @return availability as free/total
     */
    public String counterFree() {
        // Built from getFree and the live total, e.g. "3/10" when 7 of 10 are in use.
        return getFree() + "/" + dsls.getTotal();
    }

    @Override
    public String toString() {
        return "Availability{" +
                "license=" + license +
                ", dsls=" + dsls +
                ", inuse=" + inuse +
                ", free=" + free +
                '}';
    }
}
