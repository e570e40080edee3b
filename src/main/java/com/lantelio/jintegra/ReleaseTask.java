/*
 * Carries out the deferred half of a batched release: when the executor runs it, it lowers the
 * exporter's local counts and queues the same count for the exporter's next flushBatchedRefs. A
 * static cancelled flag, set by ObjectExporter.releaseAll, turns tasks that run later into no-ops.
 * All tasks lock the same class object, so their work runs one task at a time.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executable;

class ReleaseTask implements Executable {
   private ObjectExporter exporter;
   private Uuid objectUuid = null;
   private long oid;
   private int releaseCount;
   /**
    * Shared by all tasks and changed only through setCancelled.
    */
   static boolean cancelled = false;
   /**
    * Its class object is the monitor every task locks; if it is null, the class is loaded by name
    * first.
    */
   static Class executorClass = ExecutorImpl.class;

   ReleaseTask(ObjectExporter exporter, Uuid objectUuid, long oid, int releaseCount) {
      this.exporter = exporter;
      this.objectUuid = objectUuid;
      this.oid = oid;
      this.releaseCount = releaseCount;
   }

   static void setCancelled(boolean value) {
      cancelled = value;
   }

   public void execute() {
      try {
         // Both steps run under the shared class lock, so the local decrement and the batch entry
         // of one task are never interleaved with another task's.
         synchronized(executorClass == null ? (executorClass = loadClass(decodeText(""))) : executorClass) {
            if (!cancelled) {
               this.exporter.releaseRef(this.objectUuid, this.oid, this.releaseCount);
               this.exporter.addBatchedRef(this.objectUuid, this.oid, this.releaseCount);
            }
         }
      } catch (Exception e) {
         // Any exception is logged with the object uuid, so it never reaches the executor.
         Log.logInfo(ErrorMessages.translate(ErrorMessages.RELEASER_GOT_EXCEPTION, e, this.objectUuid));
      }

   }

   /**
    * Turns the checked ClassNotFoundException into an error, so the method can be used inside
    * field initializers and lock expressions.
    */
   static Class loadClass(String className) {
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

   // XOR-decodes an encoded string literal
   private static String decodeText(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;

      // Same position-keyed XOR as in ObjectExporter, with its own five keys.
      for(int i = 0; i < length; ++i) {
         char[] target = chars;
         int index = i;
         char original = chars[i];
         char key;
         switch(i % 5) {
         case 0:
            key = '?';
            break;
         case 1:
            key = '9';
            break;
         case 2:
            key = '9';
            break;
         case 3:
            key = 'H';
            break;
         default:
            key = 'k';
         }

         target[index] = (char)(original ^ key);
      }

      return new String(chars);
   }
}
