/*
 * Stand-in for the platform's long-running-request REST base (see README: stubs/): a job runs its worker
 * on an executor; the answer (202) names the job, whose status and output the task manager keeps.
 */
package com.lanvebex.platform.restServices.lrr;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jakarta.json.Json;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import com.lanvebex.platform.restServices.RestService;

public abstract class LRRRestService extends RestService {

    private static final TaskManager TASKS = new TaskManager();

    protected TaskManager getTaskManager() {
        return TASKS;
    }

    public static TaskManager taskManager() {
        return TASKS;
    }

    public static final class TaskManager {

        public enum Status { RUNNING, DONE, FAILED }

        private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "lrr-worker");
            t.setDaemon(true);
            return t;
        });
        private final Map<String, Status> status = new ConcurrentHashMap<>();
        private final Map<String, ByteArrayOutputStream> output = new ConcurrentHashMap<>();

        /** Starts the worker and answers 202 with {"jobId": ..., "status": "RUNNING"}. */
        public Response runAsync(LRRWorker worker) {
            String id = UUID.randomUUID().toString();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            output.put(id, out);
            status.put(id, Status.RUNNING);
            executor.submit(() -> {
                try {
                    worker.run(out);
                    status.put(id, Status.DONE);
                } catch (Exception | Error e) {
                    status.put(id, Status.FAILED);
                } finally {
                    worker.close();
                }
            });
            return Response.status(Response.Status.ACCEPTED).type(MediaType.APPLICATION_JSON)
                    .entity(Json.createObjectBuilder().add("jobId", id).add("status", Status.RUNNING.name()).build()
                            .toString())
                    .build();
        }

        public Status getStatus(String id) {
            return status.get(id);
        }

        /** What the worker has written so far. */
        public String getOutput(String id) {
            ByteArrayOutputStream out = output.get(id);
            return out == null ? null : out.toString(StandardCharsets.UTF_8);
        }
    }
}
