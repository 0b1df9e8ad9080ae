/*
 * A task that performs no work; execute always returns false, so every run reports failure.
 */
package com.obvalin.teatalk.tasks.workers;

import com.obvalin.teatalk.tasks.BaseTask;

public class DisabledUserSync extends BaseTask  {
    @Override
    public boolean execute() {
        return false;
    }
}
