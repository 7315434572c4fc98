package com.calroto.sdk.task;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Moves from -1 to 0 or 1 in build(), then to 4 once it has run to 3 and every dependent has
 * reported 4. It listens both to tasks it depends on and to tasks that depend on it.
 */
public abstract class DependentTask<Targs, Tresults> extends Task<Targs, Tresults> implements Task.StateListener {

    private final ConcurrentHashMap<Task, Integer> dependencyStates = new ConcurrentHashMap<Task, Integer>();
    private final ConcurrentHashMap<Task, Integer> dependentStates = new ConcurrentHashMap<Task, Integer>();

    /**
     * If set, this DependentTask takes its input from the delegate's results.
     */
    private DependentTask<?, Targs> delegate;

    /**
     * Only equality of ticket values matters, so the start value is arbitrary; a long started here
     * will not overflow in practice.
     */
    private final AtomicLong dependencySequence = new AtomicLong(Integer.MIN_VALUE);
    private final AtomicLong dependentSequence = new AtomicLong(Integer.MIN_VALUE);

    public DependentTask(Targs input) {
        super(input);
    }

    /**
     * Completes construction of this task by checking if all dependencies have been completed.
     * If so, marks it ready.  If not, sets its status as waiting on a dependency.
     */
    public synchronized DependentTask build() {
        // build() is accepted once, and only from -1.
        if (getState() != -1) {
            throw new IllegalStateException("Task built while out of the STATE_NOT_BUILT state");
        }

        if (allDependenciesReady()) {
            setState(1);
        } else {
            setState(0);
        }

        return this;
    }

    @Override
    public Targs getInput() {
        // The delegate's results are read on every call, not captured at construction.
        if (delegate != null) return delegate.getResults();
        return super.getInput();
    }

    @Override
    public void run() {
        super.run();
        // With no dependents, no callback will ever promote this task, so it goes from 3 to 4
        // right after running.
        if (getState() == 3 && dependentStates.isEmpty()) {
            setState(4);
        }
    }

    @Override
    public void onStateChanged(Task task, int oldState, int newState) {
        // Each callback that records a finished dependency takes a ticket from dependencySequence,
        // and only the holder of the latest ticket may mark this task ready. Example: two callbacks
        // take tickets n and n+1; the n callback then sees n+1 and leaves the move to the other.
        if (dependencyStates.containsKey(task)) {
            // Only evaluate this if the dependency's state has advanced
            // A report that is not above the recorded state, such as a duplicate or a late lower
            // state, changes nothing.
            if (newState > dependencyStates.get(task)) {
                dependencyStates.put(task, newState);

                // States 3 and 4 both count as a finished dependency, the same rule
                // allDependenciesReady applies.
                if (newState == 3 || newState == 4) {
                    long sequence = dependencySequence.incrementAndGet();
                    synchronized (this) {
                        if (getState() == 0) {
                            if (allDependenciesReady()) {
                                // There is a small chance that by the time we evaluate this condition
                                // a challenger thread has already gone to transition out of the
                                // waiting-on-dependency state itself. So we just play it safe and
                                // bail if the thread has checked in after this one.
                                if (sequence == dependencySequence.get()) {
                                    setState(1);
                                }
                            }
                        }
                    }
                }
            }
        } else if (dependentStates.containsKey(task)) {
            // Only evaluate this if the dependent's state has advanced
            if (newState > dependentStates.get(task)) {
                dependentStates.put(task, newState);

                if (newState == 4) {
                    long sequence = dependentSequence.incrementAndGet();
                    if (isComplete()) {
                        // There is a small chance that by the time we evaluate this condition
                        // a challenger thread has already gone to transition out of the
                        // completed state itself. So we just play it safe and
                        // bail if the thread has checked in after this one.
                        if (sequence == dependentSequence.get()) {
                            setState(4);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onDependencyFailed(Task task, TaskException exception) {
        // Nothing for now
    }

    /**
     * An empty dependency map counts as all ready, so a task without dependencies goes straight
     * from build() to 1.
     */
    private boolean allDependenciesReady() {
        for (Integer state : dependencyStates.values()) {
            switch (state) {
                case 3:
                case 4:
                    break;

                default:
                    return false;
            }
        }
        return true;
    }

    /**
     * States 0 to 2 are never complete. State 3 is complete only when every dependent is at 4. Any
     * other state, including -1, throws.
     */
    private boolean isComplete() {
        int state = getState();
        switch (state) {
            case 0:
            case 1:
            case 2:
                return false;

            case 3:
                // If we have dependents, we must defer to them being complete; otherwise, done
                for (Integer dependentState : dependentStates.values()) {
                    if (!dependentState.equals(4)) {
                        return false;
                    }
                }
                return true;

            case 4:
                return true;

            default:
                throw new IllegalStateException(toString() + " Unknown state: " + state);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + getStatusDescription();
    }
}
