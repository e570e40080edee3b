package com.lantelio.jintegra;

// Marker type.
interface RpcPdu {
}
