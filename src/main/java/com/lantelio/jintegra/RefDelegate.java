package com.lantelio.jintegra;

import java.io.IOException;

class RefDelegate {
  private DispatchBridge target_;

  RefDelegate(DispatchBridge target) {
    target_=target;
  }

  int marshal(Object obj,long[]ipids_to_cache,StdObjRef[]refs_) throws IOException {
    return target_.enumerateRefs(obj,ipids_to_cache,refs_);
  }
  void release(Object ipid) {
    target_.removeEnumerator(ipid);
  }
}
