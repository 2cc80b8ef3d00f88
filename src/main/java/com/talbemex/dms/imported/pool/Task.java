/*
 * Abstract unit of work whose subclasses implement compute. The constructor takes frame dimensions
 * but stores neither.
 */
package com.talbemex.dms.imported.pool;

public abstract class Task {

    public Task(int frameWidth, int frameHeight) { }

    public abstract Object compute();

}
