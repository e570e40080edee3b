/*
 * Holds the runtime's shared executor and the client proxy of one remote interface, which
 * vtblInvoke calls by vtable index through the proxy's StdObjRef.
 */
package com.lantelio.jintegra;

import com.lantelio.spi.Executor;

import java.io.IOException;
import java.security.AccessController;

/** Base of the proxies of remote objects; holds the runtime's shared state. */
public class Dispatch {
   // the code's control flags: always false
   static boolean flowFlag, branchFlag, alternateFlow, controlFlag;

   static String versionInfo = ErrorMessages.INTERNAL_VERSION;

   private static Executor executor;
   private static boolean executorStarted;

   /** The thread pool, installed by ThreadManagerInit on first use. */
   static synchronized Executor getExecutor() {
      // executorStarted makes ThreadManagerInit run at most once, even when it leaves executor
      // null; later calls return whatever setExecutor installed.
      if (executor == null && !executorStarted) {
         executorStarted = true;
         AccessController.doPrivileged(new ThreadManagerInit());
      }
      return executor;
   }

   static void setExecutor(Executor newExecutor) {
      executor = newExecutor;
   }

   /** Nothing to prepare: the native (in-process COM) mode needs a Windows host. */
   static void prepare() {
   }

   static void completeInit() {
   }

   static boolean isBackgroundReleaseEnabled() {
      return getExecutor().isThreadingAvailable();
   }

   static boolean isNativeMode() {
      return false;
   }

   static boolean isNativeAvailable(boolean check) {
      return false;
   }

   // the client side: a proxy of one interface of a remote object
   StdObjRef objRef;
   Uuid iid;

   public Dispatch() {
   }

   /** A proxy of the interface with the given IID of a remote object (a proxy or a reference). */
   public Dispatch(Object comObject, String iid) throws IOException {
      // A null iid leaves this.iid null, and queryInterface then leaves the reference unchanged.
      this.iid = iid == null ? null : new Uuid(iid);
      objRef = ObjectRegistry.marshal(comObject, this.iid, null);
   }

   protected String getJintegraVersion() {
      return ErrorMessages.CONFIG_VERSION;
   }

   StdObjRef getObjRef() {
      return objRef;
   }

   /** Moves the reference over to this proxy's own interface. */
   void queryInterface() throws IOException {
      // Only asks the remote object when the interface differs; a null answer keeps the current
      // reference.
      if (iid != null && !iid.equals(objRef.iid)) {
         StdObjRef ref = objRef.queryInterface(iid, null);
         if (ref != null) {
            objRef = ref;
         }
      }
   }

   /** Calls the method at a vtable index of this proxy's interface; [out] values come back in their holders. */
   public void vtblInvoke(String name, int vtblIndex, Object[] args) throws IOException {
      SessionManager sessions = SessionManager.get();
      Marshaller marshaller = new Marshaller(iid, vtblIndex, args);
      // Each call gets a new causality id.
      marshaller.setCid(new Uuid());
      // the first dword of the ORPCTHIS is the COM version, major in its low half
      marshaller.setComVersionAndFlags(sessions.getMajorVersion() | sessions.getMinorVersion() << 16, 0);
      // The request carries the vtable index as its opnum and the marshalled ORPCTHIS and [in]
      // arguments as its body.
      Request request = new Request(vtblIndex, marshaller.buildRequest().toByteArray(), name, iid);
      objRef.invoke(request, iid, null);
      ByteArrayReader in = request.getStream();
      marshaller.readOutArgs(in);
      // The HRESULT is the trailing unsigned int after the [out] arguments, so readOutArgs must
      // run first; a nonzero value throws the request's own error if it recorded one, otherwise an
      // AutomationException with that code.
      long hresult = in.readUnsignedInt(null, null);
      if (hresult != 0) {
         throw request.getError() != null ? request.getError() : new AutomationException(hresult);
      }
   }
}
