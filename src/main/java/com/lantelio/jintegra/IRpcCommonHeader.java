package com.lantelio.jintegra;

// The PDU type and flag constants of connection-oriented DCE RPC, by index.
interface IRpcCommonHeader {
	int getValue(int index);
}
