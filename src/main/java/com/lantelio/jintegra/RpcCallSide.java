package com.lantelio.jintegra;

// Marker type: one side of an RPC call, the client's call (Rpc) or the
// server's connection (RpcConnection).
interface RpcCallSide {
}
