/*
 * Stand-in for the kernel's PLMQL identifier com.calnera.plmql.cmd.PLMID (type, physical, logical and
 * major ids). Its PLMQL text form is the four fields joined by '|', an absent field left empty
 * (see README: stubs/).
 */
package com.calnera.plmql.cmd;

import java.util.Objects;

public class PLMID {

    private final String typeName;
    private final String pid;
    private final String lid;
    private final String mid;

    public PLMID(String typeName, String pid, String lid, String mid) {
        this.typeName = typeName;
        this.pid = pid;
        this.lid = lid;
        this.mid = mid;
    }

    /** Reads the PLMQL text form; a bare id with no '|' is taken as a physical id. */
    public PLMID(String plmqlFormat) {
        String[] f = plmqlFormat.split("\\|", -1);
        if (f.length == 1) {
            this.typeName = null;
            this.pid = empty(f[0]);
            this.lid = null;
            this.mid = null;
        } else {
            this.typeName = empty(f[0]);
            this.pid = f.length > 1 ? empty(f[1]) : null;
            this.lid = f.length > 2 ? empty(f[2]) : null;
            this.mid = f.length > 3 ? empty(f[3]) : null;
        }
    }

    private static String empty(String s) {
        return s.isEmpty() ? null : s;
    }

    private static String text(String s) {
        return s == null ? "" : s;
    }

    public String getTypeName() {
        return typeName;
    }

    public String getPid() {
        return pid;
    }

    public String getLid() {
        return lid;
    }

    public String getMid() {
        return mid;
    }

    public String toPLMQLFormat() {
        return text(typeName) + "|" + text(pid) + "|" + text(lid) + "|" + text(mid);
    }

    @Override
    public String toString() {
        return toPLMQLFormat();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof PLMID)) {
            return false;
        }
        PLMID p = (PLMID) o;
        return Objects.equals(typeName, p.typeName) && Objects.equals(pid, p.pid) && Objects.equals(lid, p.lid)
                && Objects.equals(mid, p.mid);
    }

    @Override
    public int hashCode() {
        return Objects.hash(typeName, pid, lid, mid);
    }
}
