// Replacement of the shared replication library for this service (sales-service): written from its callers.
package bg.market.replication;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds named tasks until replication start-up is done (the group's data initialised and every
 * existing row logged), then runs each once. A task given after that runs at once.
 */
@Component
public class StartGate {

    private static final Logger log = LoggerFactory.getLogger(StartGate.class);

    private final Map<String, Runnable> waiting = new LinkedHashMap<>();
    private boolean open;

    public void whenOpen(String name, Runnable task) {
        synchronized (this) {
            if (!open) {
                waiting.put(name, task);
                return;
            }
        }
        run(name, task);
    }

    /** Start-up is done: runs the waiting tasks in the order they came. */
    void open() {
        List<Map.Entry<String, Runnable>> tasks;
        synchronized (this) {
            if (open) {
                return;
            }
            open = true;
            tasks = new ArrayList<>(waiting.entrySet());
            waiting.clear();
        }
        tasks.forEach(task -> run(task.getKey(), task.getValue()));
    }

    synchronized boolean isOpen() {
        return open;
    }

    private static void run(String name, Runnable task) {
        try {
            task.run();
        } catch (RuntimeException e) {
            log.warn("Start-up task '{}' failed: {}", name, e.getMessage(), e);
        }
    }
}
