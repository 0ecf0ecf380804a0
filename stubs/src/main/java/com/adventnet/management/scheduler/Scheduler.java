// Stand-in for the host framework's named task schedulers: a task handed in with the time it is due runs
// on that scheduler's threads once the scheduler is started.
package com.adventnet.management.scheduler;

import com.adventnet.nms.util.NmsUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class Scheduler
{
    private static final Map<String, Scheduler> schedulers = new ConcurrentHashMap<>();
    private final String name;
    private final ScheduledThreadPoolExecutor executor;
    private final Map<Runnable, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();
    private final List<Object[]> pending = new ArrayList<>();
    private boolean started;
    private int runnableControlCount = Integer.MAX_VALUE;
    private ScheduledFuture<?> workPuller;

    protected Scheduler(String name, int threads)
    {
        this.name = name;
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), r -> {
            Thread t = new Thread(r, name);
            t.setDaemon(true);
            return t;
        });
    }

    /** A scheduler of a subclass, with the number of threads the settings give for its name. */
    protected Scheduler(String name)
    {
        this(name, getNoOfThreadsSpecified(name));
    }

    /** How long, in seconds, an idle thread waits for a task (threads stay up here). */
    public void setWaitTime(int seconds)
    {
        executor.setKeepAliveTime(Math.max(1, seconds), TimeUnit.SECONDS);
    }

    public void setWaitTime(long seconds)
    {
        setWaitTime((int) seconds);
    }

    /** The most tasks taken from getTheWork() in one round. */
    public void setRunnableControlCount(int count)
    {
        runnableControlCount = Math.max(1, count);
    }

    /** The next task of a subclass that keeps its own queue; once started, its tasks are taken and run. */
    protected Runnable getTheWork()
    {
        return null;
    }

    public int getNumThreads()
    {
        return executor.getCorePoolSize();
    }

    public static synchronized Scheduler createScheduler(String name, int threads)
    {
        return schedulers.computeIfAbsent(name, n -> new Scheduler(n, threads));
    }

    public static Scheduler createScheduler(String name)
    {
        return createScheduler(name, getNoOfThreadsSpecified(name));
    }

    public String getName()
    {
        return name;
    }

    public static Scheduler getScheduler(String name)
    {
        return schedulers.get(name);
    }

    public static Vector getAllSchedulerNames()
    {
        return new Vector(schedulers.keySet());
    }

    public static int getDefaultMaxThreads()
    {
        return 4;
    }

    public static int getNoOfThreadsSpecified(String name)
    {
        String value = NmsUtil.getParameter(name);
        try {
            return value == null ? getDefaultMaxThreads() : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return getDefaultMaxThreads();
        }
    }

    public void scheduleTask(Runnable task, java.util.Date time)
    {
        scheduleTask(task, time.getTime());
    }

    public synchronized void scheduleTask(Runnable task, long time)
    {
        if (!started) {
            pending.add(new Object[] {task, time});
            return;
        }
        long delay = Math.max(0, time - System.currentTimeMillis());
        tasks.put(task, executor.schedule(() -> {
            tasks.remove(task);
            task.run();
        }, delay, TimeUnit.MILLISECONDS));
    }

    public synchronized void removeTask(Runnable task)
    {
        pending.removeIf(p -> p[0] == task);
        ScheduledFuture<?> f = tasks.remove(task);
        if (f != null) {
            f.cancel(false);
        }
    }

    public synchronized void start()
    {
        started = true;
        if (workPuller == null) {
            workPuller = executor.scheduleWithFixedDelay(() -> {
                Runnable r;
                for (int i = 0; i < runnableControlCount && (r = getTheWork()) != null; i++) {
                    executor.execute(r);
                }
            }, 0, 200, TimeUnit.MILLISECONDS);
        }
        for (Object[] p : pending) {
            scheduleTask((Runnable) p[0], (Long) p[1]);
        }
        pending.clear();
    }

    public void stopThis()
    {
        stop();
    }

    public synchronized void cleanUp()
    {
        pending.clear();
        tasks.clear();
    }

    public synchronized void stop()
    {
        started = false;
        executor.shutdownNow();
        schedulers.remove(name);
    }
}
