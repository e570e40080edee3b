/*
 * Passes marshal and release calls straight through to the DispatchBridge supplied at construction
 * and keeps no state of its own.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RefDelegate {
  private DispatchBridge bridge;

  RefDelegate(DispatchBridge target) {
    bridge=target;
  }

  int marshal(Object ipid,long[]cookies,StdObjRef[]refs) throws IOException {
    return bridge.enumerateRefs(ipid,cookies,refs);
  }
  void release(Object ipid) {
    bridge.removeEnumerator(ipid);
  }
}
