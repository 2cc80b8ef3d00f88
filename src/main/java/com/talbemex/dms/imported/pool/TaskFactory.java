/*
 * Supplies fresh Task instances. ObjectPool calls create once per slot when it fills its idle
 * queue.
 */
package com.talbemex.dms.imported.pool;

public interface TaskFactory {
    Task create();
}
