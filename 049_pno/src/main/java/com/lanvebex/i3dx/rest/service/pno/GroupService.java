/*
 * Exposes three GET endpoints under /group. Each one opens a JMX connection, builds an MXBean
 * proxy for the consumer object, makes one call on it and wraps the result in a JSON body. All
 * three share the URL constant and follow the same sequence: connect, proxy, call, close, then
 * build and log the response. No state is kept between requests. If connecting or naming the
 * object fails, the error is logged and a default value is returned, still as 200 OK.
 */
package com.lanvebex.i3dx.rest.service.pno;

import com.lanvebex.i3dx.pno.messagebus.UsersGroupSyncMXBean;
import com.lanvebex.i3dx.rest.service.pno.util.AuthenticateService;

import java.io.IOException;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.json.Json;
import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;
import javax.management.JMX;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Produces(MediaType.APPLICATION_JSON)
@Path("/group")
public class GroupService extends AuthenticateService {

    /**
     * No host is named before the port, so the RMI registry is looked up on port 9999 with no
     * explicit host. Changing this affects all three endpoints.
     */
    private static final String URL = "service:jmx:rmi:///jndi/rmi://:9999/jmxrmi";

    @GET
    @Path("/synchrostatus")
    public Response getSynchroStatus(@Context HttpServletRequest req) throws Exception {
        // The default 1 is reported when the bean call is never reached. Exceptions other than the
        // two caught types propagate out of the handler.
        int result = 1;
        try {
            JMXServiceURL url = new JMXServiceURL(URL);
            // A new connector is opened on every request and closed when the call completes.
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                ObjectName name = new ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer");
                UsersGroupSyncMXBean bean = JMX.newMXBeanProxy(connection, name, UsersGroupSyncMXBean.class);
                // The proxy turns this getter into a remote attribute read, so it must run inside
                // the try block before the connector closes.
                result = bean.getCacheStatus();
            }
        } catch (IOException | MalformedObjectNameException ex) {
            Logger.getLogger(GroupService.class.getName()).log(Level.SEVERE, "getSynchroStatus: Exception =[{0}]", ex.getMessage());
        }
        JsonObjectBuilder builder = Json.createObjectBuilder();
        // The integer is sent as a string, so a result of 0 gives {"status":"0"}.
        builder.add("status", String.valueOf(result));
        Response response = Response.ok(builder.build().toString()).build();

        // Every response is logged at WARNING level, not only failures.
        Logger.getLogger(GroupService.class.getName()).log(Level.WARNING, "getSynchroStatus: Response =[{0}]", response.toString());
        return response;
    }

    @GET
    @Path("/synchronize")
    public Response synchronizeCache(@Context HttpServletRequest req) throws Exception {
        // The same default of 1 applies if the remote operation is never invoked.
        int result = 1;
        try {
            JMXServiceURL url = new JMXServiceURL(URL);
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                ObjectName name = new ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer");
                UsersGroupSyncMXBean bean = JMX.newMXBeanProxy(connection, name, UsersGroupSyncMXBean.class);
                // Each request invokes the remote operation once, and its integer return becomes
                // the reported status.
                result = bean.synchronizeCache();
            }
        } catch (IOException | MalformedObjectNameException ex) {
            Logger.getLogger(GroupService.class.getName()).log(Level.SEVERE, "synchronizeCache: Exception =[{0}]", ex.getMessage());
        }
        JsonObjectBuilder builder = Json.createObjectBuilder();
        builder.add("status", String.valueOf(result));
        Response response = Response.ok(builder.build().toString()).build();

        Logger.getLogger(GroupService.class.getName()).log(Level.WARNING, "synchronizeCache: Response =[{0}]", response.toString());
        return response;
    }

    @GET
    @Path("/synchroinfo")
    public Response getSynchroJobInfo(@Context HttpServletRequest req) throws Exception {
        // The list stays null when connecting fails, which the guard below relies on.
        List<String> result = null;
        try {
            JMXServiceURL url = new JMXServiceURL(URL);
            try (JMXConnector connector = JMXConnectorFactory.connect(url)) {
                MBeanServerConnection connection = connector.getMBeanServerConnection();
                ObjectName name = new ObjectName("com.lanvebex.i3dx.pno.messagebus:type=Consumer");
                UsersGroupSyncMXBean bean = JMX.newMXBeanProxy(connection, name, UsersGroupSyncMXBean.class);
                result = bean.getSyncJobInfo();
            }
        } catch (IOException | MalformedObjectNameException ex) {
            Logger.getLogger(GroupService.class.getName()).log(Level.SEVERE, "getSynchroJobInfo: Exception =[{0}]", ex.getMessage());
        }
        JsonObjectBuilder builder = Json.createObjectBuilder();
        JsonArrayBuilder arrayBuilder = Json.createArrayBuilder();
        // With a null result the array stays empty, giving {"info":[]}. An empty list from the
        // bean gives the same body, so callers cannot tell a failure from no info.
        if (result != null) {
            result.forEach(c -> {
                arrayBuilder.add(c);
            });
        }
        // Each string from the bean becomes one array element, in the list's order.
        builder.add("info", arrayBuilder);
        Response response = Response.ok(builder.build().toString()).build();

        Logger.getLogger(GroupService.class.getName()).log(Level.WARNING, "getSynchroJobInfo: Response =[{0}]", response.toString());
        return response;
    }
}
