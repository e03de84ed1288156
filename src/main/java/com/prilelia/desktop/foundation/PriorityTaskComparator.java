/*
 * Orders Runnables as a raw Comparator: nulls sort first, a PrioritizedFuture contributes its
 * priority and any other Runnable counts as 0. A priority of 5 therefore sorts after a plain
 * Runnable and -1 before it, while a non-Runnable argument fails the cast.
 */
package com.prilelia.desktop.foundation;

import java.util.Comparator;

/**
 *
 * A comparator that orders runnables by PrioritizedFuture.priority (0 for other runnables, nulls first).
 *
 */
public final class PriorityTaskComparator implements Comparator {

        @Override
        public final int compare(Object o1, Object o2) {
            Runnable r1 = (Runnable) o1, r2 = (Runnable) o2;
            if(r1 == null && r2 == null){
                return 0;
            } else if(r1 == null){
                return -1;
            } else if(r2 == null){
                return 1;
            }

            PrioritizedFuture task1 = (PrioritizedFuture) ((r1 instanceof PrioritizedFuture) ? r1:null);
            PrioritizedFuture task2 = (PrioritizedFuture) ((r2 instanceof PrioritizedFuture) ? r2:null);

            int p1 = (task1 == null) ? 0 : task1.priority;
            int p2 = (task2 == null) ? 0 : task2.priority;
            return Integer.compare(p1, p2);
        }
}
