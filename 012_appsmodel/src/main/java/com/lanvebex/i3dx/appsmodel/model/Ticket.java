/*
 * Models a "Ticket" business object holding a platform, a Type, a Status, a message, a numeric
 * sequence and a consumer, all stored as strings. They are converted on read: the type through
 * Type.byValue, the status through Status.valueOf and the sequence through Integer.parseInt. The
 * object name is derived from platform and type, so a platform's tickets of different types get
 * distinct names. getByPhysicalID builds a temporary MQL query on the physical id, runs it on a
 * Context, parses the streamed result and wraps the first row.
 */
package com.lanvebex.i3dx.appsmodel.model;

import com.lanvebex.i3dx.appsmodel.matrix.BusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.IBusinessObject;
import com.lanvebex.i3dx.appsmodel.matrix.MQLCommand;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLFactory;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLStatement;
import com.lanvebex.i3dx.appsmodel.matrix.mql.factory.MQLWhere;
import com.lanvebex.i3dx.appsmodel.matrix.mql.parsers.MQLParserBus;
import com.lanvebex.i3dx.config.configuration.service.MarketPlaceServiceConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import matrix.db.Context;

public class Ticket extends BusinessObject {

    public static enum Type {
        PLATFORM(""), 
        MAKE("MAKE");
        
        private final String value;
        private final List<String> roles;
        
        /**
         * Only MAKE carries roles, taken from MarketPlaceServiceConfig.MAKE_EMP. Every other
         * value, PLATFORM included, gets an empty list, so byRole never returns PLATFORM.
         */
        private Type(String type) {
            this.value = type;
            switch (type) {
                case "MAKE":
                    roles = Arrays.asList(MarketPlaceServiceConfig.MAKE_EMP);
                    break;
                default:
                    roles = new ArrayList<>();
           }
        }
        
        public String getValue(){
            return value;
        }
        
        public List<String> getRoles(){
            return roles;
        }
        
        
        /**
         * Compares ignoring case and returns the first match or null. The empty string selects
         * PLATFORM, and null matches nothing.
         */
        public static Type byValue(String ticketType){
            Type result = null;
            for (Type e : Ticket.Type.values()) {
                if (e.getValue().equalsIgnoreCase(ticketType)) {
                    result = e;
                    break;
                }
            }
            return result;
        }
        
        /**
         * Returns the first type whose role list contains the role, or null when none does.
         */
        public static Type byRole(String role){
            Type result = null;
            for (Type e : Ticket.Type.values()) {
                if (e.getRoles().contains(role)) {
                    result = e;
                    break;
                }
            }
            return result;
        }
        
        /**
         * Keeps each type with a non-empty value; with the constants shown this is just MAKE.
         */
        public static Type[] getEMPType() {
            List<Type> types = new ArrayList<>();
            for(Type t : Ticket.Type.values()){
                if(!t.getValue().isEmpty()){
                   types.add(t);
                }
            }
            return types.toArray(new Type[0]);
        }
    }

    public static enum Status {
        NEW, KO_SYNC, KO_TECH, CONSUMED
    }

    public static final String BO_TYPE = "Ticket";
    public static final String ATTR_PLATFORM = "Ticket Platform";
    public static final String ATTR_TYPE = "Ticket Type";
    public static final String ATTR_STATUS = "Ticket Status";
    public static final String ATTR_MESSAGE = "Ticket Message";
    public static final String ATTR_SEQUENCE = "Ticket Sequence";
    public static final String ATTR_CONSUMER = "Ticket Consumer";

    /**
     * Held here rather than in the parent, since both accessors below are overridden to use this
     * field.
     */
    private String physicalid;

    @Override
    public String getPhysicalid() {
        return physicalid;
    }

    @Override
    public void setPhysicalid(String physicalid) {
        this.physicalid = physicalid;
    }

    public final String getPlatform() {
        return getAttribute(ATTR_PLATFORM);
    }

    public final void setPlatform(String platform) {
        this.setAttribute(ATTR_PLATFORM, platform);
    }

    /**
     * Returns null when the stored value matches no Type.
     */
    public final Type getTicketType() {
        return Type.byValue(getAttribute(ATTR_TYPE));
    }

    public final void setTicketType(Type type) {
        this.setAttribute(ATTR_TYPE, type.getValue());
    }

    /**
     * Status.valueOf is case-sensitive and throws IllegalArgumentException for a value that is not
     * an exact constant name, unlike the lenient type lookup.
     */
    public final Status getStatus() {
        return Status.valueOf(getAttribute(ATTR_STATUS));
    }

    public final void setStatus(Status status) {
        this.setAttribute(ATTR_STATUS, status.toString());
    }

    public final String getMessage() {
        return getAttribute(ATTR_MESSAGE);
    }

    public final void setMessage(String message) {
        this.setAttribute(ATTR_MESSAGE, message);
    }

    /**
     * Integer.parseInt throws NumberFormatException on an empty or non-numeric attribute, so a
     * sequence must have been set before this is read.
     */
    public final Integer getSequence() {
        return Integer.parseInt(getAttribute(ATTR_SEQUENCE));
    }

    public final void setSequence(Integer sequence) {
        this.setAttribute(ATTR_SEQUENCE, sequence.toString());
    }

    public final String getConsumer() {
        return getAttribute(ATTR_CONSUMER);
    }

    public final void setConsumer(String consumer) {
        this.setAttribute(ATTR_CONSUMER, consumer);
    }

    @Override
    public final void setAttribute(String name, String value) {
        super.setAttribute(name, value);
    }

    /**
     * PLATFORM tickets use the platform alone as their name; other types append the enum name, so
     * platform "P1" with MAKE gives "P1_MAKE".
     */
    private static String ticketName(String platform, Type type) {
        return type.equals(Type.PLATFORM) ? platform : platform + "_" + type.toString();
    }

    /**
     * The attributes are declared before the type and status are written, and this constructor
     * starts every ticket as NEW.
     */
    public Ticket(String platform, Type type) {
        super(BO_TYPE, ticketName(platform, type), "-");
        setPlatform(platform);
        setAttribute(ATTR_TYPE);
        setAttribute(ATTR_STATUS);
        setAttribute(ATTR_MESSAGE);
        setAttribute(ATTR_SEQUENCE);
        setAttribute(ATTR_CONSUMER);

        setTicketType(type);
        setStatus(Status.NEW);
    }

    /**
     * Only declares the attributes; type and status stay unset, so getTicketType and getStatus
     * need values loaded or set first.
     */
    public Ticket(String id) {
        super(BO_TYPE, id, "-");
        setAttribute(ATTR_PLATFORM);
        setAttribute(ATTR_TYPE);
        setAttribute(ATTR_STATUS);
        setAttribute(ATTR_MESSAGE);
        setAttribute(ATTR_SEQUENCE);
        setAttribute(ATTR_CONSUMER);
    }

    public Ticket(IBusinessObject bo) {
        super(bo);
        super.hydrate(bo);
        resetUpdatedAttributes();
    }

    /**
     * Builds an empty PLATFORM ticket; getByPhysicalID creates one only to list every attribute
     * name for its select.
     */
    public Ticket() {
        this("", Type.PLATFORM);
    }

    /**
     * Returns null when the id contains a quote, when running or parsing the query throws, or when
     * no row comes back; with several rows only the first is used.
     */
    public static Ticket getByPhysicalID(Context ctx, String physicialID) {
        Ticket result = null;
        // A quote would break out of the quoted value in the where condition
        if (physicialID != null && physicialID.contains("'")) {
            return result;
        }
        MQLFactory mql = new MQLFactory();
        //Creating where condition 
        MQLWhere where = mql.where().where("physicalid == '" + physicialID + "'");
        //Building query 
        MQLStatement statement = mql
                //Matrix query = tempQuery
                .tempQuery(
                        //Type query is 'Ticket *'
                        mql.businessobject(BO_TYPE, "*")
                )
                //Add where condition
                .where(where)
                //Add select
                .select(
                        mql.select()
                        .add("id")
                        .add("current")
                        .add("originated.generic")
                        .addAllAttributes(new Ticket().getAttributes().keySet())
                )
                .build();
        MQLParserBus parser = new MQLParserBus();
        try {
            parser.parse(MQLCommand.executeStreamed(ctx, statement));
        } catch (Exception e) {
            return result;
        }
        Iterator<?> it = parser.getResult().iterator();
        if (it.hasNext()) {
            result = new Ticket((IBusinessObject) it.next());
        }
        return result;
    }

    @Override
    public void hydrate(IBusinessObject bo) {
        super.hydrate(bo);
        resetUpdatedAttributes();
    }

    /**
     * Indents the parent's dump by one tab per line and appends the type and status; a PLATFORM
     * ticket prints an empty type value.
     */
    @Override
    public String dump() {
        StringBuilder sb = new StringBuilder();
        sb
                .append("Ticket").append("{\n")
                .append(super.dump().replaceAll("\n", "\n\t"))
                .append("\nticketType = ").append(getTicketType().getValue()).append("\n")
                .append("\nticketStatus = ").append(getStatus().toString()).append("\n")
                .append("}");
        return sb.toString();
    }
}
