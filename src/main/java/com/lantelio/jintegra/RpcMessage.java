package com.lantelio.jintegra;

// Marker type.
interface RpcMessage {
}
