/*
 * A single-method unit of work, run once or at an interval by an Executor.
 */
package com.lantelio.spi;

/** A task that an Executor runs. */
public interface Executable {
   void execute();
}
