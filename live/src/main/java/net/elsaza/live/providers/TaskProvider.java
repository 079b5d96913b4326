/*
 * Builds a Period from a cron line or a repeat count and unit, then schedules a Task on it.
 */
package net.elsaza.live.providers;

import net.elsaza.pipes.time.Period;
import net.elsaza.pipes.time.Task;

public interface TaskProvider {
    Period cron(String cronLine) throws Exception;

    Period simple(int repeat, String unit) throws Exception;

    void schedule(Period period, Task task) throws Exception;
}
