/*
 * Tracks how many references this process holds on objects behind one remote exporter, identified
 * by an oxid, and sends that exporter add-ref, release, query-interface and general requests over
 * a binding resolved on first use. Counts are kept twice, per object Uuid in refsByUuid and per
 * Long oid in refsByOid, and every change to them happens under the exporter's own lock.
 * sendAddRef raises both counts after its call succeeds, and releaseRef lowers them. releaseRemote
 * either releases at once or hands a ReleaseTask to the executor, which lowers the counts and
 * parks the count in batchedRefs until flushBatchedRefs sends them together. releaseAll cancels
 * pending tasks, flushes the batch, sends one release for all remaining uuid counts and then
 * blocks further requests.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class ObjectExporter {
   /**
    * Sent as the object id of every IRemUnknown call, and always set together with binding.
    */
   private Uuid exporterUuid;
   /**
    * Stays null until a constructor or setBinding supplies it; ensureConnected resolves it on
    * demand through the session manager.
    */
   private DualStringArray binding;
   private long oxid;
   private SessionManager sessionManager;
   /**
    * Handed to the session manager when ensureConnected has to resolve the binding.
    */
   AuthInfo authInfo;
   /**
    * Set by releaseAll once it has sent the final release; after that checkNotReleased makes every
    * new request fail.
    */
   private boolean released = false;
   /**
    * Read once when the class loads; when set, releaseRef drops this exporter from the session
    * manager as soon as both count maps are empty.
    */
   private static boolean releaseWhenEmpty = SystemSettings.isReleaseWhenEmpty();
   /**
    * Uuid to RefCount; kept in step with refsByOid, and an entry is removed when its count reaches
    * exactly zero.
    */
   private Hashtable refsByUuid = new Hashtable();
   private Hashtable refsByOid = new Hashtable();
   /**
    * Uuid to RefCount of releases waiting to be sent; flushBatchedRefs swaps in a new map rather
    * than clearing this one.
    */
   private Hashtable batchedRefs = new Hashtable();
   /**
    * Read once when the class loads; when true, releases not marked immediate take the deferred
    * path through ReleaseTask.
    */
   static boolean batchingEnabled = Dispatch.isBackgroundReleaseEnabled();

   long getOxid() {
      return this.oxid;
   }

   int getMajorVersion() {
      return this.sessionManager.getMajorVersion();
   }

   int getMinorVersion() {
      return this.sessionManager.getMinorVersion();
   }

   /**
    * Adds count to both maps under one lock, seeding a new entry with count when the key is
    * absent; two calls for the same uuid with 3 and then 2 leave 5. The totals only feed a trace
    * string built after the lock is released.
    */
   void addRef(Uuid uuid, long oid, int count) {
      boolean flowFlag = Dispatch.flowFlag;
      RefCount uuidEntry = new RefCount(count);
      RefCount oidEntry = new RefCount(count);
      int newUuid = 0;
      int newOid = 0;
      int uuidTotal = 0;
      int oidTotal = 0;
      String trace = "";
      // The oid is boxed to Long because Hashtable keys must be objects; releaseRef boxes the same
      // way, so lookups match through Long.equals.
      Long oidKey = new Long(oid);
      synchronized(this) {
         RefCount existingByUuid = (RefCount)this.refsByUuid.get(uuid);
         if (existingByUuid == null) {
            newUuid = 1;
         }

         if (newUuid != 0) {
            this.refsByUuid.put(uuid, uuidEntry);
            if (flowFlag) {
               existingByUuid.add(count);
            }
         } else {
            existingByUuid.add(count);
         }

         // A new entry was seeded with count, so its total is count itself.
         uuidTotal = newUuid != 0 ? count : existingByUuid.count;
         RefCount existingByOid = (RefCount)this.refsByOid.get(oidKey);
         if (existingByOid == null) {
            newOid = 1;
         }

         if (newOid != 0) {
            this.refsByOid.put(oidKey, oidEntry);
            if (flowFlag) {
               existingByOid.add(count);
            }
         } else {
            existingByOid.add(count);
         }

         oidTotal = newOid != 0 ? count : existingByOid.count;
      }

      trace = new StringBuffer().append(decodeText("")).append(uuid).append(decodeText("")).append(uuidTotal).toString();
      trace = new StringBuffer().append(trace).append(decodeText("")).append(oid).append(decodeText("")).append(oidTotal).toString();
   }

   /**
    * Subtracts count from both maps under one lock and removes an entry only when it lands exactly
    * on zero; releasing 3 from an entry holding 2 leaves -1 in the map and is logged as too many
    * releases.
    */
   void releaseRef(Uuid uuid, long oid, int count) {
      boolean flowFlag = Dispatch.flowFlag;
      RefCount byUuid = null;
      RefCount byOid = null;
      int uuidTotal = 0;
      int oidTotal = 0;
      String trace = "";
      Long oidKey = new Long(oid);
      synchronized(this) {
         byUuid = (RefCount)this.refsByUuid.get(uuid);
         if (byUuid != null) {
            byUuid.subtract(count);
            uuidTotal = byUuid.count;
            if (uuidTotal == 0) {
               this.refsByUuid.remove(uuid);
            }
         }

         byOid = (RefCount)this.refsByOid.get(oidKey);
         if (byOid != null) {
            byOid.subtract(count);
            oidTotal = byOid.count;
            if (oidTotal == 0) {
               this.refsByOid.remove(oidKey);
            }
         }

         // Tested after both removals, so the exporter leaves the session manager only once
         // neither map holds anything.
         if (releaseWhenEmpty && this.refsByUuid.size() == 0 && this.refsByOid.size() == 0) {
            this.sessionManager.removeExporter(this.oxid);
         }
      }

      // All logging happens after the lock is released; an absent key is reported as a
      // non-existent reference.
      if (byUuid == null) {
         Log.logInfo(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeText(""), uuid));
      }

      if (byUuid != null || flowFlag) {
         trace = new StringBuffer().append(decodeText("")).append(uuid).append(decodeText("")).append(uuidTotal).toString();
      }

      if (uuidTotal < 0) {
         Log.logInfo(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeText(""), uuid));
      }

      if (byOid == null) {
         Log.logInfo(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_NON_EXISTENT, decodeText(""), Long.toString(oid)));
      }

      if (byOid != null || flowFlag) {
         trace = new StringBuffer().append(trace).append(decodeText("")).append(oidKey).append(decodeText("")).append(oidTotal).toString();
      }

      if (oidTotal < 0) {
         Log.logInfo(ErrorMessages.translate(ErrorMessages.ATTEMPT_TO_RELEASE_TOO_MANY_TIMES, decodeText(""), Long.toString(oid)));
      }

   }

   /**
    * Synchronized, so no count can change while the final release is built from refsByUuid.
    */
   synchronized void releaseAll() {
      // The flag is static, so release tasks of every exporter that run after this point skip
      // their work.
      ReleaseTask.setCancelled(true);
      // Sends the batched releases before the final one.
      this.flushBatchedRefs();
      if (this.refsByUuid.size() != 0) {
         // One request carries every uuid with its remaining count.
         Rpc request = new RemReleaseRequest(this.refsByUuid);
         request.setVersion(this.getMajorVersion(), this.getMinorVersion());

         try {
            this.ensureConnected();
            request.invoke(BindContext.create(this.binding, InterfaceIds.IID_IREM_UNKNOWN, null), this.exporterUuid, this.oxid, InterfaceIds.IID_IREM_UNKNOWN);
         } catch (IOException e) {
            // A failed call is only logged, and the exporter is still marked released below.
            Log.logInfo(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_ALL_OBJ_REFS, e));
         }

         // Reached only when counts remained; with an empty map the exporter stays usable.
         this.released = true;
      }
   }

   /**
    * Appends to oids each Long oid key of refsByOid that the vector does not already hold,
    * scanning a clone so the live map may change during the walk; with oids holding 1 and the map
    * holding 1 and 2, the vector ends with 1 and 2.
    */
   void addMissingOids(Vector oids) {
      boolean flowFlag = Dispatch.flowFlag;
      Hashtable snapshot = (Hashtable)this.refsByOid.clone();
      Enumeration keys = snapshot.keys();

      boolean checkNext;
      if (flowFlag) {
         checkNext = false;
      } else {
         checkNext = true;
      }

      while(true) {
         if (checkNext) {
            if (!keys.hasMoreElements()) {
               return;
            }

            checkNext = false;
            continue;
         }

         Object key = keys.nextElement();
         while(!oids.contains(key)) {
            if (!flowFlag) {
               oids.addElement(key);
               break;
            }
         }

         checkNext = true;
      }
   }

   /**
    * Used when the binding is already known; no session manager is set.
    */
   ObjectExporter(long oxid, Uuid exporterUuid, DualStringArray binding) {
      this.oxid = oxid;
      this.exporterUuid = exporterUuid;
      this.binding = binding;
   }

   /**
    * Leaves the binding null, so the first call resolves it through this session manager.
    */
   ObjectExporter(long oxid, SessionManager sessionManager) {
      this.oxid = oxid;
      this.sessionManager = sessionManager;
   }

   void setBinding(Uuid exporterUuid, DualStringArray binding) {
      this.exporterUuid = exporterUuid;
      this.binding = binding;
   }

   /**
    * The test outside the lock skips locking once a binding exists; the second test inside the
    * lock stops two threads from both resolving it.
    */
   private void ensureConnected() throws IOException {
      if (this.binding == null) {
         synchronized(this) {
            if (this.binding == null) {
               this.sessionManager.resolveBinding(this, this.authInfo);
            }
         }
      }

   }

   /**
    * The local counts grow only after invoke returns; if the call throws, nothing is recorded.
    */
   void sendAddRef(Uuid uuid, long oid, int count, AuthInfo info) throws IOException {
      Rpc request = new RemAddRefRequest(uuid, count);
      request.setVersion(this.getMajorVersion(), this.getMinorVersion());
      this.ensureConnected();
      request.invoke(BindContext.create(this.binding, InterfaceIds.IID_IREM_UNKNOWN, info), this.exporterUuid, this.oxid, InterfaceIds.IID_IREM_UNKNOWN);
      this.addRef(uuid, oid, count);
   }

   /**
    * Merges count per uuid under the lock, so queuing 1 and then 2 for the same uuid sends 3; the
    * oid is not stored.
    */
   void addBatchedRef(Uuid uuid, long oid, int count) {
      RefCount entry = new RefCount(count);
      synchronized(this) {
         RefCount existing = (RefCount)this.batchedRefs.get(uuid);
         if (existing == null) {
            this.batchedRefs.put(uuid, entry);
            if (Dispatch.flowFlag) {
               existing.add(count);
            }
         } else {
            existing.add(count);
         }

      }
   }

   /**
    * Swaps in a fresh map under the lock and sends outside it, so releases queued during the
    * remote call land in the new map and go out with a later flush.
    */
   void flushBatchedRefs() {
      Hashtable pending;
      Hashtable fresh = new Hashtable();
      synchronized(this) {
         pending = this.batchedRefs;
         this.batchedRefs = fresh;
      }

      if (pending.size() != 0) {
         Rpc request = new RemReleaseRequest(pending);
         request.setVersion(this.getMajorVersion(), this.getMinorVersion());

         try {
            this.ensureConnected();
            request.invoke(BindContext.create(this.binding, InterfaceIds.IID_IREM_UNKNOWN, null), this.exporterUuid, this.oxid, InterfaceIds.IID_IREM_UNKNOWN);
         } catch (IOException e) {
            Log.logInfo(ErrorMessages.translate(ErrorMessages.ERROR_RELEASING_BATCHED_OBJ_REFS, pending, e));
         }

      }
   }

   /**
    * On the deferred path the method returns at once and the task lowers the counts later. On the
    * immediate path the counts drop before the call, and an IOException from connecting or
    * invoking is swallowed.
    */
   void releaseRemote(Uuid uuid, long oid, int count, boolean immediate, AuthInfo info) throws IOException {
      if (batchingEnabled && !immediate) {
         Dispatch.getExecutor().executeOnce(new ReleaseTask(this, uuid, oid, count), null, null);
      } else {
         this.releaseRef(uuid, oid, count);
         Rpc request = new RemReleaseRequest(uuid, count);
         request.setVersion(this.getMajorVersion(), this.getMinorVersion());

         try {
            this.ensureConnected();
            request.invoke(BindContext.create(this.binding, InterfaceIds.IID_IREM_UNKNOWN, info), this.exporterUuid, this.oxid, InterfaceIds.IID_IREM_UNKNOWN);
         } catch (IOException e) {
         }

      }
   }

   /**
    * Returns the reference attached to the session's context, this exporter and iid; when the
    * response holds no reference, it logs and returns null.
    */
   StdObjRef queryInterface(Uuid objectUuid, Uuid iid, AuthInfo info) throws IOException {
      this.checkNotReleased();
      if (iid == null) {
         // fails with a NullPointerException on a missing interface id
         ((Object)null).toString();
      }

      RemQueryInterfaceRequest request = new RemQueryInterfaceRequest(objectUuid, iid);
      request.setVersion(this.getMajorVersion(), this.getMinorVersion());
      this.ensureConnected();
      request.invoke(BindContext.create(this.binding, InterfaceIds.IID_IREM_UNKNOWN, info), this.exporterUuid, this.oxid, InterfaceIds.IID_IREM_UNKNOWN);
      if (request.getStdObjRef() == null) {
         Log.logInfo(ErrorMessages.translate(ErrorMessages.RESPONSE_FROM_REM_QUERY_INTERFACE_FOR_IID, iid, objectUuid));
         return null;
      } else {
         StdObjRef ref = request.getStdObjRef();
         ref.attach(this.sessionManager.getContext(), this, iid);
         return ref;
      }
   }

   /**
    * Unlike the IRemUnknown calls, this one binds with the caller's iid and targets objectUuid
    * instead of exporterUuid.
    */
   void sendRequest(Uuid objectUuid, Rpc request, Uuid iid, AuthInfo info) throws IOException {
      this.checkNotReleased();
      this.ensureConnected();
      BindContext context = BindContext.create(this.binding, iid, info);
      context.setInterfaceId(iid);
      request.setVersion(this.getMajorVersion(), this.getMinorVersion());
      request.invoke(context, objectUuid, this.oxid, iid);
   }

   /**
    * Logs the message before throwing, so the failure is recorded even if the caller swallows the
    * exception.
    */
   private void checkNotReleased() {
      if (this.released) {
         String message = ErrorMessages.translate(ErrorMessages.CANNOT_USE_COM_OBJS, decodeText(""));
         Log.logInfo(message);
         throw new RuntimeException(message);
      }
   }

   public String toString() {
      // The oxid is shown in hexadecimal.
      return ErrorMessages.translate(ErrorMessages.REM_OBJECT_EXPORTER_TO_STRING, Long.toHexString(this.oxid), this.binding);
   }

   // XOR-decodes an encoded string literal
   private static String decodeText(String s) {
      char[] chars = s.toCharArray();
      int length = chars.length;

      for(int i = 0; i < length; ++i) {
         char[] target = chars;
         int index = i;
         char original = chars[i];
         char key;
         // The key cycles through five characters by position, so index 7 uses the case 2 key; XOR
         // applied twice gives back the input.
         switch(i % 5) {
         case 0:
            key = '.';
            break;
         case 1:
            key = ']';
            break;
         case 2:
            key = 'Y';
            break;
         case 3:
            key = 'm';
            break;
         default:
            key = 'f';
         }

         target[index] = (char)(original ^ key);
      }

      return new String(chars);
   }
}
