package com.iqiyi.iflex.helper;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Posts tasks to the main looper and keeps a count of those still queued, so callers can block
 * until they drain.
 */
public class MainThreadRunner {

   private static volatile int uiRunningCount = 0;
   private static Handler uiHandler;

   /**
    * On the main thread the task runs inline; blocking here on a latch the same thread must
    * release would deadlock.
    */
   public static void runOnUiThread(Runnable task, boolean sync) {
      if (Looper.myLooper() == Looper.getMainLooper()) {
         task.run();
         return;
      }
      CountDownLatch latch = null;
      if (sync) {
         latch = new CountDownLatch(1);
      }
      Runnable runTask = new Runnable() {
         @Override
         public void run() {
            task.run();
            decrementUiCount();
         }
      };
      Pair<Runnable, CountDownLatch> taskWrapper = new Pair<>(runTask, latch);
      // Counted before posting, so waitForUiTasks never sees zero while this task is still queued.
      incrementUiCount();
      getUiHandler().obtainMessage(1, taskWrapper).sendToTarget();
      if (sync) {
         try {
            // If interrupted, the wait ends early and the task may still be pending when this
            // method returns; the interrupt is kept for the caller.
            latch.await();
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
         }
      }
   }

   private static Handler getUiHandler() {
      synchronized(MainThreadRunner.class) {
         if (uiHandler == null) {
            uiHandler = new UiHandler();
         }
         return uiHandler;
      }
   }

   private static synchronized void incrementUiCount() {
      ++uiRunningCount;
   }

   private static synchronized void decrementUiCount() {
      --uiRunningCount;
   }

   /**
    * Polls every 100 ms with no timeout, so a task that never finishes blocks this caller forever.
    */
   public static void waitForUiTasks() {
      if (uiRunningCount < 0) {
         throw new IllegalStateException("sUIRunningCount cannot be negative num.");
      }
      while (uiRunningCount != 0) {
         try {
            Thread.sleep(100);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }
   }

   private static class UiHandler extends Handler {

      public UiHandler() {
         super(Looper.getMainLooper());
      }

      @Override
      public void handleMessage(Message msg) {
         if (msg.what == 1) {
            Pair<Runnable,CountDownLatch> pair = (Pair<Runnable, CountDownLatch>) msg.obj;
            // The wrapped runnable lowers the count itself; the latch is released after it
            // returns.
            pair.first.run();
            if (pair.second != null) {
               pair.second.countDown();
            }
         }
      }
   }

   private static List<Runnable> pendingTasks;

   public static void addPendingTask(Runnable runnable) {
      if (pendingTasks == null) {
         pendingTasks = new ArrayList<Runnable>();
      }
      pendingTasks.add(runnable);
   }

   /**
    * One thread per pending task, so all of them run at once; with no pending tasks this returns
    * at once. A task's failure, a timeout or an interrupt is thrown to the caller.
    */
   public static void runPendingTasks() {
      if (pendingTasks == null) {
         return;
      }
      List<Runnable> tasks = pendingTasks;
      pendingTasks = null;
      ExecutorService pool = Executors.newFixedThreadPool(tasks.size());
      List<Future<?>> results = new ArrayList<>();
      for (Runnable r : tasks) {
         results.add(pool.submit(r));
      }
      pool.shutdown();
      // wait execute finished
      try {
         // Throws after three minutes; the tasks were taken off the list, so a later call does
         // not run them again.
         if (!pool.awaitTermination(3, TimeUnit.MINUTES)) {
            throw new RuntimeException("execute timeout! (TIMEOUT > 3minutes)");
         }
         for (Future<?> result : results) {
            result.get();
         }
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         throw new RuntimeException(e);
      } catch (ExecutionException e) {
         throw new RuntimeException(e.getCause());
      }
   }
}
