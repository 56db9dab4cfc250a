package com.lanvebex.i3dx.util;

import matrix.db.Context;
import matrix.db.FlatTableRow;
import matrix.db.FlatTableRowParams;
import matrix.db.FlatTableRowQueryIterator;
import matrix.db.FlatTableRowQueryParams;
import matrix.db.FlatTableRowWithSelect;
import matrix.util.MatrixException;
import matrix.util.StringList;

import org.slf4j.ext.XLogger;
import org.slf4j.ext.XLoggerFactory;

/**
 * This class implements services that provides autoname counter ID operation based on type attribute values of a FlatTable object named autoname. A flat table
 * row with counter value attribute initialized to '0' is created for each type of object that is autonamed, if none exists yet.
 *
 * Counters are identified uniquely using tuple (type, metatype) attributes.
 *
 * This class is to be used as follows: 1- Create an AutoNameCounter instance: .. AutoNameCounter nameCounter = AutoNameCounter.getInstance(); 2- Ask for a range of ID for a given object: .. int start = nameCounter.incrementCounter(context,
 * "IRPC.Machine.Robot", "explicit", 2);
 *
 * Note: Application must call commit or abort on their own.
 */
public class AutoNameCounter {
    private static final XLogger LOGGER = XLoggerFactory.getXLogger(AutoNameCounter.class);

    private static final String AUTONAME_FLATTABLETYPE = "autoname";
    private static final String AUTONAME_ROWUUID_ATTR = "rowuuid";
    private static final String AUTONAME_COUNTERVALUE_ATTR = "counterValue";
    private static final String AUTONAME_COUNTERVALUE_SELECTABLE = "column[" + AUTONAME_COUNTERVALUE_ATTR + "]";
    private static final String AUTONAME_TYPE_ATTR = "type";
    private static final String AUTONAME_TYPE_SELECTABLE = "column[" + AUTONAME_TYPE_ATTR + "]";
    private static final String AUTONAME_METATYPE_ATTR = "metatype";
    private static final String AUTONAME_METATYPE_SELECTABLE = "column[" + AUTONAME_METATYPE_ATTR + "]";

    private String rowuuid;
    private int counter;

    /**
     * Constructor is private, use getInstance() to get an instance of this class.
     */
    private AutoNameCounter() {
        // NN - intentionally empty
    }

    public static AutoNameCounter getInstance() {
        return new AutoNameCounter();
    }

    /**
     * Read counter value corresponding to tuple (type, metatype) and increment counter value.
     *
     * @param context with caller application credentials
     * @param type the autoname type
     * @param metatype the autoname metatype
     * @param inc increment counter value by this value
     * @return counter value prior to increment
     * @throws MatrixException if execution of update query fails
     */
    public int incrementCounter(Context context, String type, String metatype, int inc) throws MatrixException {
        getAndLockFlattableRow(context, type, metatype);

        // read counter value prior to incrementing it
        queryCounterValue(context, type, metatype);
        int retValue = this.getCounterValue();

        this.updateCounterValue(context, inc);
        return retValue;
    }

    /**
     * Request content of this Flattable row to acquire a lock on it. If row could not be found, a new one is created for subsequent locking.
     *
     * @param context Application context, reused later at update time
     * @param type the autoname type
     * @param metatype the autoname metatype
     * @throws MatrixException
     */
    private void getAndLockFlattableRow(Context context, String type, String metatype) throws MatrixException {
        FlatTableRowWithSelect row = null;
        try (FlatTableRowQueryIterator iter = FlatTableRowQueryParams.getParams().setFlatTableName(AUTONAME_FLATTABLETYPE).setTableScope(FlatTableRow.TableScope.MASTERSCOPE)
                .setWhereExpression(AUTONAME_TYPE_SELECTABLE + " == $1 && " + AUTONAME_METATYPE_SELECTABLE + " == $2").setWhereParams(new String[] { type, metatype })
                .setSelectStatements(new String[] { AUTONAME_ROWUUID_ATTR }).exec(context)) {
            // Only the first matching row is used; duplicate rows for the same pair would be
            // ignored.
            if (iter.hasNext()) {
                row = iter.next();
                String[] listRowUUID = new String[] { new String(row.getSelectData(AUTONAME_ROWUUID_ATTR)) };
                setRowuuid(listRowUUID[0]);
                FlatTableRow.lockForUpdate(context, AUTONAME_FLATTABLETYPE, FlatTableRow.TableKind.MASTERKIND, listRowUUID);
                LOGGER.trace("AutoNameCounter: get counter row {}, {} -> {}", type, metatype, row.getSelectData(AUTONAME_ROWUUID_ATTR));
            }
        }

        // try to create a counter row if none was found
        if (row == null) {
            FlatTableRowParams createParams = FlatTableRowParams.getParams();
            createParams.setFlatTableTypeName(AUTONAME_FLATTABLETYPE).setTableKind(FlatTableRow.TableKind.MASTERKIND).addColumn(AUTONAME_TYPE_ATTR, type).addColumn(AUTONAME_METATYPE_ATTR, metatype).addColumn(
                    AUTONAME_COUNTERVALUE_ATTR, "0");
            row = createParams.create(context, StringList.create(new String[] { AUTONAME_ROWUUID_ATTR }));

            String[] listRowUUID = new String[] { new String(row.getSelectData(AUTONAME_ROWUUID_ATTR)) };
            setRowuuid(listRowUUID[0]);
            FlatTableRow.lockForUpdate(context, AUTONAME_FLATTABLETYPE, FlatTableRow.TableKind.MASTERKIND, listRowUUID);
            LOGGER.trace("AutoNameCounter: create counter {}, {} -> {}", type, metatype, row.getSelectData(AUTONAME_ROWUUID_ATTR));
        }
    }

    /**
     * Store counter value corresponding to (type, metatype) tuple in memory
     *
     * @param context Application context
     * @param type the autoname type
     * @param metatype the autoname metatype
     * @throws MatrixException if query fails
     */
    private void queryCounterValue(Context context, String type, String metatype) throws MatrixException {
        try (FlatTableRowQueryIterator iter = FlatTableRowQueryParams.getParams().setFlatTableName(AUTONAME_FLATTABLETYPE).setTableScope(FlatTableRow.TableScope.MASTERSCOPE)
                .setWhereExpression(AUTONAME_TYPE_SELECTABLE + " == $1 && " + AUTONAME_METATYPE_SELECTABLE + " == $2").setWhereParams(new String[] { type, metatype }).setSelectStatements(
                        StringList.create(new String[] { AUTONAME_ROWUUID_ATTR, AUTONAME_COUNTERVALUE_SELECTABLE })).exec(context)) {
            if (iter.hasNext()) {
                FlatTableRowWithSelect row = iter.next();
                String rowRUUID = new String(row.getSelectData(AUTONAME_ROWUUID_ATTR));
                // A non-numeric stored value throws NumberFormatException.
                this.setCounterValue(row.getSelectData(AUTONAME_COUNTERVALUE_SELECTABLE));
                LOGGER.trace("AutoNameCounter: query counter {}, {}, {} -> {}, {}", type, metatype, getRowUUID(), rowRUUID, counter);
            }
        }
    }

    /**
     * Update counter value in db setting counter value from internal counterValue member.
     *
     * @param context
     * @param inc of increasing counter value
     * @throws MatrixException if update process fails
     */
    private void updateCounterValue(Context context, int inc) throws MatrixException {
        FlatTableRowWithSelect ftrow;
        // Plain int addition: values near Integer.MAX_VALUE wrap to negatives without error.
        String attrVal = Integer.toString(this.getCounterValue() + inc);

        // The row is addressed by the uuid captured when it was locked, not by the type pair.
        ftrow = FlatTableRowParams.getParams().setFlatTableTypeName(AUTONAME_FLATTABLETYPE).setTableKind(FlatTableRow.TableKind.MASTERKIND).setRowuuid(this.getRowUUID()).addColumn(AUTONAME_COUNTERVALUE_ATTR,
                attrVal).modify(context, StringList.create(new String[] { AUTONAME_ROWUUID_ATTR, AUTONAME_COUNTERVALUE_SELECTABLE }));
        LOGGER.trace("AutoNameCounter: update counter {}, {} -> {}, {}", this.getRowUUID(), this.getCounterValue(), ftrow.getSelectData(AUTONAME_ROWUUID_ATTR), ftrow.getSelectData(AUTONAME_COUNTERVALUE_SELECTABLE));
    }

    private void setRowuuid(String rowuuid) {
        this.rowuuid = rowuuid;
    }

    private void setCounterValue(String value) {
        this.counter = Integer.parseInt(value);
    }

    private int getCounterValue() {
        return this.counter;
    }

    private String getRowUUID() {
        return this.rowuuid;
    }
}
