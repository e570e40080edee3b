/*
 * Gives every caller, whatever key it passes, the same table of DCE RPC PDU types, header values
 * and PFC flags, read by index through getValue.
 */
package com.lantelio.jintegra;

// Hands out the table of PDU type and flag constants; the key only names the
// asking code, every caller gets the same table.
final class InternalInstanciator implements IRpcCommonHeader {

	/**
	 * Indexes 9 to 20 stay 0; an index outside 0 to 27 throws ArrayIndexOutOfBoundsException.
	 */
	private static final int[] VALUES = new int[28];

	static {
		VALUES[0] = 0; // request (C706 12.6.4)
		VALUES[1] = 2; // response
		VALUES[2] = 3; // fault
		VALUES[3] = 11; // bind
		VALUES[4] = 12; // bind_ack
		VALUES[5] = 18; // co_cancel
		VALUES[6] = 14; // alter_context
		VALUES[7] = 15; // alter_context_resp
		VALUES[8] = 16; // rpc_auth_3 ([MS-RPCE] 2.2.2.10)
		VALUES[21] = 16; // common header length (C706 12.6)
		VALUES[22] = 5; // rpc_vers
		VALUES[23] = 0; // rpc_vers_minor
		VALUES[24] = 0x01; // PFC_FIRST_FRAG
		VALUES[25] = 0x02; // PFC_LAST_FRAG
		VALUES[26] = 0x03; // PFC_FIRST_FRAG | PFC_LAST_FRAG
		VALUES[27] = 0x80; // PFC_OBJECT_UUID
	}

	private static final InternalInstanciator instance = new InternalInstanciator();

	/**
	 * The key is ignored.
	 */
	static Object getObj(Object key) {
		return instance;
	}

	public int getValue(int index) {
		return VALUES[index];
	}
}
