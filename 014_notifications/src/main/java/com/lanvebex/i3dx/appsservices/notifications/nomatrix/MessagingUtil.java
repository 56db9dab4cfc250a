/*
 * Sends a JMS request that carries a reply destination, then waits at most 2000 ms for one answer
 * and returns null if none arrives. One variant builds its own request queue and temporary reply
 * queue from a single session. Another uses caller-supplied sessions and destinations, matches the
 * reply by a random correlation ID, and closes both sessions. A third only sends and receives on a
 * caller-supplied producer and consumer.
 */
package com.lanvebex.i3dx.appsservices.notifications.nomatrix;

import jakarta.jms.DeliveryMode;
import jakarta.jms.Destination;
import jakarta.jms.JMSException;
import jakarta.jms.MapMessage;
import jakarta.jms.Message;
import jakarta.jms.MessageConsumer;
import jakarta.jms.MessageProducer;
import jakarta.jms.Queue;
import jakarta.jms.Session;
import jakarta.jms.TemporaryQueue;

import java.util.Random;

/**
 * MessagingUtil contains methods to simplify message sending and reception.
 * 
 */
public class MessagingUtil {
    
    /**
     * Time to live in milliseconds (300000 ms = 5 minutes); a request not consumed within it
     * expires.
     */
    private static final long TTL = 300000;

    public static MapMessage sendReceiveQueueMessage(Session momSession, Message message, String momDestinationName) throws JMSException {
        Queue requestDestination = momSession.createQueue(momDestinationName);
        TemporaryQueue replyDestination = momSession.createTemporaryQueue();

        message.setJMSReplyTo(replyDestination);

        MessageProducer requestProducer = momSession.createProducer(requestDestination);
        requestProducer.setTimeToLive(TTL);
        requestProducer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);

        requestProducer.send(message);

        MessageConsumer replyConsumer = momSession.createConsumer(replyDestination);
        // receive returns null after 2000 ms without a reply, and any reply that is not a
        // MapMessage makes this cast throw ClassCastException.
        return (MapMessage) replyConsumer.receive(2000);
    }

    
    public static Message sendReceiveMessage(Session requestsSession, Session repliesSession, Message message, Destination requestDest, Destination replyDest,
                                             String requestName) throws JMSException {
        /* 
         * Set message to receive a reply
         */
        message.setJMSReplyTo(replyDest);
    
        /* 
         * Set a matching CorrelationID
         */
        message.setJMSCorrelationID(requestName + ":" + createRandomString());
    
        
        MessageProducer producer = requestsSession.createProducer(requestDest);
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        producer.setTimeToLive(TTL); 

        producer.send(message);
        producer.close();
        
        // The selector accepts only the reply whose correlation ID equals this request's, for
        // example "orders:1f3a9c", so replies meant for other requests on a shared reply
        // destination are left for their own callers.
        MessageConsumer consumer = repliesSession.createConsumer(replyDest, "JMSCorrelationID='" + message.getJMSCorrelationID() +
            "'");
        
        Message replyMes = consumer.receive(2000);
        consumer.close();
        // Both sessions are closed before returning, so callers cannot reuse them after this call.
        repliesSession.close();
        requestsSession.close();

        return replyMes;
    }

    
    public static Message sendReceiveMessage(MessageProducer producer, MessageConsumer consumer, Message message, String requestName) throws JMSException {
        producer.setDeliveryMode(DeliveryMode.NON_PERSISTENT);
        producer.setTimeToLive(TTL); 

        producer.send(message);
        
        // The message is sent exactly as given, so the caller must have set its reply destination
        // and built a consumer that will receive that reply.
        Message replyMes = consumer.receive(2000);
        
        return replyMes;
    }
    
    /**
     * Long.toHexString treats the value as unsigned, so negative longs give 16 hex digits and
     * smaller values give fewer, since there are no leading zeros.
     */
    public static String createRandomString() {
        long randomLong = new Random().nextLong();
        return Long.toHexString(randomLong);
    }


}
