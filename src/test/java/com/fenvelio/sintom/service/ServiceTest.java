package com.fenvelio.sintom.service;

import java.lang.reflect.Field;
import java.util.Timer;
import java.util.TimerTask;

/** J45 The service. */
public class ServiceTest {

    /** Runs the service's timer task once, as its timer thread does every 10 seconds. */
    public static void tick(SintomService service) throws Exception {
        Field timer = SintomService.class.getDeclaredField("mTimer");
        timer.setAccessible(true);
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object tasks = queue.get(timer.get(service));
        Field heap = tasks.getClass().getDeclaredField("queue");
        heap.setAccessible(true);
        ((TimerTask) ((Object[]) heap.get(tasks))[1]).run();
    }
}
