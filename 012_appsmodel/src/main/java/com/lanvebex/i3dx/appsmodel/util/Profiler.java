/*
 * Records named timing checkpoints and formats them as aligned text lines for logging. The
 * constructor creates a "start" checkpoint, and each later checkpoint, group begin or group end
 * appends one more checkpoint that links to the one before it. Each checkpoint measures its time
 * from start, from the previous checkpoint, and from the begin checkpoint of every group still
 * open. While measuring, it widens the profiler's longest tag and longest interval, and those set
 * the column widths when the lines are printed.
 */
package com.lanvebex.i3dx.appsmodel.util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Profiler {
    private String name;
    private Checkpoint start;
    /**
     * Checkpoints are kept in creation order, and currentCheckpointID always holds the index of
     * the last one added.
     */
    private List<Checkpoint> checkpoint;
    private int currentCheckpointID;
    
    
    /**
     * One timestamped mark. Its intervals are fixed when it is created, but its text is formatted
     * later using the profiler's current column widths.
     */
    private class Checkpoint {
        private Profiler profiler;
        private String tag;
        private Date time;
        private Checkpoint previous;
        private long intervalFromStart;
        private long intervalFromPreviousCheckpoint;
        private Map<String,Long> groupInterval;
        private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
        
        public Checkpoint(Profiler profiler, String tag, Checkpoint previous) {
            this.profiler = profiler;
            this.time = profiler.getTime();
            this.tag = tag;
            this.previous = previous;
            this.groupInterval = new LinkedHashMap<String, Long>();
            
            // getStart() is still null only while the start checkpoint itself is being built, so
            // the start checkpoint gets 0 here.
            if (profiler.getStart() != null)  {
                intervalFromStart = interval(time, profiler.getStart().getTime())  ;
                profiler.updateLongestInterval(intervalFromStart);
            } else {
                intervalFromStart = 0;
            }
            
            if (previous != null) {
                intervalFromPreviousCheckpoint = interval(time,previous.getTime());
                profiler.updateLongestInterval(intervalFromPreviousCheckpoint);
            } else  {
                intervalFromPreviousCheckpoint = 0;
            }
        }
        
        /**
         * Stores the milliseconds since the given group's begin checkpoint and widens the interval
         * column if needed.
         */
        public void addGroup(String group, Checkpoint start) {
            long value = interval(this.time, start.getTime());
            
            groupInterval.put(group, value);
            profiler.updateLongestInterval(value);
        }
        
        public Date getTime() {
            return time;
        }
        
        public String getTag() {
            return tag;
        }
        
        public long getIntervalFromStart() {
            return intervalFromStart;
        }
        public long getIntervalFromPreviousCheckpoint() {
            return intervalFromPreviousCheckpoint;
        }
        
        public String toString(int max) {
            StringBuilder sb = new StringBuilder(profiler.header());
            SimpleDateFormat sdf = new SimpleDateFormat(format);
           
            sb.append(" ").append(sdf.format(this.time)).append(" CP ")               
            ;
            // With max 8, the tag "load" is left-aligned and padded to "load    ". With max 0 the
            // tag is written unpadded.
            if (max>0) {
                sb.append(String.format("%-"+max+"s",this.getTag()));
            } else {
                sb.append(this.getTag());
            }
            if (profiler.getStart() != null) {                
                sb.append(" | start ")
               .append(String.format("%"+profiler.getLongestIntervalLength()+"d",getIntervalFromStart()))
               .append("ms")
               ;
            }
            // The prev column is left out when the previous checkpoint is start, because it would
            // repeat the start value.
            if (previous != null &&  profiler.getStart() != null && !previous.equals(profiler.getStart())) {              
                sb.append(" | prev ")
               .append(String.format("%"+profiler.getLongestIntervalLength()+"d",getIntervalFromPreviousCheckpoint()))
               .append("ms")
               ;
            }
           
            
            
            for (Map.Entry<String, Long> entry : groupInterval.entrySet()) {
                String group = entry.getKey();
                Long value = entry.getValue();
                sb.append(" | ").append(group).append(" ").append(String.format("%"+profiler.getLongestIntervalLength()+"d",value)).append("ms");
            }
            
            return sb.toString();
        }
        
        public String toString() {
            return toString(0);
        }
        
    }

    private final String format = "yyyy-MM-dd HH:mm:ss.SSS";
    /**
     * Begins at the length of "start", because the start checkpoint is always the first printed
     * row.
     */
    private int longestCheckpointTag = "start".length();
    private long longestInterval = 0;
    /**
     * Maps each open group name to its begin checkpoint, in insertion order so group columns print
     * in the same order.
     */
    private Map<String,Checkpoint> groups;
    
    public Profiler(String name) {
        this.name = name;
        checkpoint = new ArrayList<Checkpoint>();
        currentCheckpointID = 0;
        start = new Checkpoint(this,"start",null);
        checkpoint.add(start);
        groups = new LinkedHashMap<String,Checkpoint>();
    }
    
    /**
     * Returns the new line formatted with the widths known so far, so lines returned earlier may
     * be narrower than the same lines in toString().
     */
    public String checkpoint(String tag) {
        Checkpoint previous = checkpoint.get(currentCheckpointID);
        currentCheckpointID++;
        Checkpoint cp =  new Checkpoint(this,tag,previous);
        checkpoint.add(cp);
        longestCheckpointTag = Math.max(cp.getTag().length(), longestCheckpointTag);        
        for (Map.Entry<String, Checkpoint> g : groups.entrySet()) {
            cp.addGroup(g.getKey(), g.getValue());
        }
        return cp.toString();
    }
    
    public String beginGroup(String groupToStart) {
        String tag = "BEGIN " + groupToStart;
        Checkpoint previous = checkpoint.get(currentCheckpointID);
        currentCheckpointID++;
        Checkpoint cp =  new Checkpoint(this,tag,previous);
        checkpoint.add(cp);
        longestCheckpointTag = Math.max(cp.getTag().length(), longestCheckpointTag);   
        
        // The group is added before the loop, so the BEGIN line shows its own group at 0ms.
        // Beginning a name that is already open restarts it from this checkpoint.
        groups.put(groupToStart, cp);
        
        for (Map.Entry<String, Checkpoint> g : groups.entrySet()) {
            cp.addGroup(g.getKey(), g.getValue());
        }
                
        return cp.toString();
    }
    
    public String endGroup(String groupToEnd) {
        // Ending a group that is not open adds no checkpoint and returns an empty string.
        if (!groups.containsKey(groupToEnd)) {
            return "";
        }
        String tag = "END " + groupToEnd;
        Checkpoint previous = checkpoint.get(currentCheckpointID);
        currentCheckpointID++;
        Checkpoint cp =  new Checkpoint(this,tag,previous);
        checkpoint.add(cp);
        longestCheckpointTag = Math.max(cp.getTag().length(), longestCheckpointTag);  
        for (Map.Entry<String, Checkpoint> g : groups.entrySet()) {
            cp.addGroup(g.getKey(), g.getValue());
        }
        // The group is removed only after the loop, so the END line still shows the group's total
        // duration.
        groups.remove(groupToEnd);
        return cp.toString();
    }
    
    private long interval(Date start, Date end) {
        // The absolute value makes the argument order irrelevant.
        long interval = Math.abs(start.getTime()-end.getTime());
        return interval;
    }
    
    
    private Checkpoint getStart() {
       return start;
    }
    
    public Date getTime() {
        Calendar calendar = Calendar.getInstance();
        return calendar.getTime();
    }
    
    
    public void updateLongestInterval(long value) {
        longestInterval = Math.max(longestInterval, value);        
    }
    
    /**
     * Digit count of the longest interval seen, used as the right-aligned width. For example, a
     * longest of 1234 gives width 4, so 56 prints as "  56".
     */
    public int getLongestIntervalLength() {
        return String.valueOf(longestInterval).length();
    }
    
    public String getName() {
        return this.name;
    }
    
    /**
     * Measures up to the latest checkpoint, not up to the current time. It is 0 when only start
     * exists.
     */
    public long elapsed() {      
        Checkpoint cp = checkpoint.get(currentCheckpointID);
        return interval(cp.getTime(), start.getTime());
    }
    
    public String header() {
        StringBuilder sb = new StringBuilder();
        sb.append("[PCS ").append(getName()).append("]");
        return sb.toString();
    }
    
    /**
     * Prints every checkpoint with the final tag and interval widths, so all columns line up.
     */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(header()).append("\n");
        for (Checkpoint c : this.checkpoint) {
            sb.append(c.toString(longestCheckpointTag)).append("\n");
        }
        sb.append(header());
        sb.append(" Total ").append(elapsed()).append("ms"); 
        return sb.toString();
    }
    
    public String toShortString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append(header());
        sb.append(" Total ").append(elapsed()).append("ms");    
        
        return sb.toString();        
    }
    
    /**
     * The one-line total goes to info and the full checkpoint table goes to debug, both on the
     * "profiler" logger.
     */
    public void log() {
        Logger logger = LoggerFactory.getLogger("profiler");
        logger.info(this.toShortString());
        logger.debug(this.toString());
        
    }
}
