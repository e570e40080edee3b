/*
 * Checks that the executor from Dispatch is an ExecutorImpl and that it runs a one-shot task and a
 * repeating task. Latches count the runs, and the five-second awaits limit how long either may
 * take before the test fails.
 */
package com.lantelio.jintegra;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ExecutorImplTest {
   @Test
   void runsATaskOnceAndAnotherRepeatedly() throws Exception {
      Executor executor = Dispatch.getExecutor();
      assertTrue(executor instanceof ExecutorImpl);
      final CountDownLatch once = new CountDownLatch(1);
      final CountDownLatch repeated = new CountDownLatch(3);
      assertTrue(executor.executeOnce(new Executable() {
         public void execute() {
            once.countDown();
         }
      }, null, null));
      // The repeating task has to run three times, with 10 as its interval argument, before its
      // latch reaches zero.
      executor.executeRepeatedly(new Executable() {
         public void execute() {
            repeated.countDown();
         }
      }, 10);
      assertTrue(once.await(5, TimeUnit.SECONDS));
      assertTrue(repeated.await(5, TimeUnit.SECONDS));
   }
}
