/**
 * Simple timer based on the system time. It is very lightweight without any thread.
 *
 * You must be sure that system time increases in steady way.
 */
 public final class PeriodTimer {

    public boolean stopped  = false;

    public long startTime;
    /**
     * Must be non-zero before elapsedPeriods or takePeriods runs. The no-argument constructor
     * leaves it 0, which makes the division throw.
     */
    public int period;

    public PeriodTimer() {
    }

    public PeriodTimer(int period) {
        start(period);
    }

    /**
     * Sets the timer to new period and restarts.
     *
     * @param period    new time period of the timer
     */
    public final void start(int period) {
        this.period = period;
        startTime = System.currentTimeMillis();
        stopped = false;
    }

    /**
     * Restarts the timer with same period, but eventual extra time from previous period is discarded.
     */
    public final void restart() {
        start(period);
    }

    /**
     * Should be called each tick to update timer status.
     * If some periods passed, returns number of those periods and adjust counters.
     *
     * @return  number of periods which passed from last call of takePeriods() or from timer start,
     *          or -1 if the timer is stopped
     */
    public final int takePeriods() {
        if (!stopped) {
            int periods;
            // Only whole periods are consumed, so the leftover time counts toward the next call.
            // With a period of 100 and 250 ms elapsed, 2 is returned and 50 ms carries over.
            if ((periods = elapsedPeriods()) > 0)
                startTime += period * periods;
            return periods;
        } else
            return -1;
    }

    /**
     * Returns number of periods which elapsed since last call of takePeriods() or from timer start,
     * or -1 if the timer is stopped.
     */
    public final int elapsedPeriods() {
        if (!stopped)
            return (int)((System.currentTimeMillis() - startTime) / period);
        else
            return -1;
    }
}
