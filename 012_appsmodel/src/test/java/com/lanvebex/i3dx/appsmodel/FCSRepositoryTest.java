/*
 * Creates a MassiveSynchro object named fcs1 through Matrix. It then expects the FCS repository to
 * accept a CSV file checked in on a new handle with the same type, name and revision, and to
 * return false, not throw, for a name that was never created.
 */
package com.lanvebex.i3dx.appsmodel;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.Matrix;
import com.lanvebex.i3dx.appsmodel.repository.IFCSRepository;
import com.lanvebex.i3dx.appsmodel.repository.flattable.FCSRepository;

import matrix.db.Context;

/** Data is checked in as a file of an existing object; an object that does not exist is refused. */
class FCSRepositoryTest {

    @Test
    void dataIsCheckedInOnExistingObjectsOnly() throws Exception {
        Context ctx = new Context("", "creator", "");
        BusinessObject synchro = new BusinessObject("MassiveSynchro", "fcs1", "-");
        synchro.setPolicy("MassiveSynchro");
        synchro.setVault("eService Production");
        // The object has to exist before save is called; the second save uses a name that no step
        // creates.
        new Matrix(ctx).create(synchro);

        IFCSRepository repository = new FCSRepository(ctx);
        assertTrue(repository.save(new BusinessObject("MassiveSynchro", "fcs1", "-"), "data.csv", "id,name\n1,a\n"));
        assertFalse(repository.save(new BusinessObject("MassiveSynchro", "missing", "-"), "data.csv", "x"));
    }
}
