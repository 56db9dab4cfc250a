/*
 * Exposes one shared user-group payload handler over JMX and feeds it JMS messages through a
 * payload receiver. The static initializer registers the single instance under a fixed ObjectName.
 * It also starts a one-thread scheduler that calls the handler's healthCheck every
 * HEALTH_CHECK_INTERVAL minutes. consumeMessage hands only BytesMessage input to the receiver and
 * turns InvalidMessageException into a possible cache invalidation. The MXBean methods delegate to
 * the handler and map its boolean results to 1 or 0.
 */
package com.lanvebex.i3dx.pno.messagebus;

import com.lanvebex.rdf.modifications.receiver.InvalidMessageException;
import com.lanvebex.rdf.modifications.receiver.JMSPayloadMessageReceiver;

import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import jakarta.jms.BytesMessage;
import jakarta.jms.Message;
import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

public final class Consumer implements UsersGroupSyncMXBean { 
    
    /**
     * In minutes: it is both the scheduler's initial delay and period, and the idle threshold
     * handed to healthCheck.
     */
    private static final long HEALTH_CHECK_INTERVAL = 10;

    private Consumer() {}
    /**
     * The body is empty, but calling any static method forces class initialization, which runs the
     * MBean registration and starts the health-check scheduler.
     */
    public static void initialize() {}

    private final static Consumer CONSUMER = new Consumer();

    /**
     * Static fields initialize in textual order, so the handler and receiver exist before the
     * static block registers and schedules against them.
     */
    private final static UsersGroupJMSPayloadHandler JMS_HANDLER = new UsersGroupJMSPayloadHandler();

    private final static JMSPayloadMessageReceiver JMS_RECEIVER = new JMSPayloadMessageReceiver(JMS_HANDLER);

    static {
        // MBean
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        try {
            ObjectName name = new ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer");
            mbs.registerMBean(CONSUMER, name);
        } catch (InstanceAlreadyExistsException | MBeanRegistrationException | NotCompliantMBeanException | MalformedObjectNameException ex) {
            // A failed registration is only logged; the class still initializes and the health
            // check is still scheduled.
            Logger.getLogger(Consumer.class.getName()).log(Level.SEVERE, null, ex);
        }

        // health check
        Executors.newScheduledThreadPool(1)
                .scheduleWithFixedDelay(
                        () -> {
                            // With 10 passed here, a cache resynchronization is flagged once more
                            // than 10 whole minutes pass without any incoming message.
                            JMS_HANDLER.healthCheck(HEALTH_CHECK_INTERVAL);
                        },
                        HEALTH_CHECK_INTERVAL, HEALTH_CHECK_INTERVAL, TimeUnit.MINUTES);
    }

    public static void consumeMessage(Message message) throws Exception {
        // Any other message type is ignored without logging.
        if (message instanceof BytesMessage) {
            try {
                JMS_RECEIVER.onMessage(message);
            } catch (InvalidMessageException ex) {
                Logger.getLogger(Consumer.class.getName()).log(Level.SEVERE, null, ex);
                // The handler decides from the exception's cause and source whether to invalidate;
                // any other exception propagates to the caller.
                JMS_HANDLER.invalidateCache(ex);
            }
        }
    }

    @Override public int getCacheStatus() { return JMS_HANDLER.getCacheStatus() ? 1 : 0; }
    /**
     * The message is non-empty exactly when the handler reports that synchronization is needed.
     */
    @Override public String getMessage() { return JMS_HANDLER.getCacheStatus() ? "Local cache of User Groups may be invalid" : ""; }
    /**
     * Type 0 is an on-demand run, which the handler refuses (returns 0) while a scheduled run is
     * pending.
     */
    @Override public int synchronizeCache() { return JMS_HANDLER.synchronizeCache(0) ? 1 : 0; }
    /**
     * A null argument is the handler's explicit, unconditional invalidation.
     */
    @Override public int invalidateCache() { return JMS_HANDLER.invalidateCache(null) ? 1 : 0; }

    @Override public List<String> getSyncJobInfo() { return JMS_HANDLER.getSyncJobInfo(); }
    
    @Override public void reset() { JMS_HANDLER.reset(); }
    @Override public void scheduleOn(boolean on) { JMS_HANDLER.scheduleOn(on); }
}
