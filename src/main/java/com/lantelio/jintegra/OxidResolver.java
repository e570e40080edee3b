/*
 * Answers resolver RPC calls by operation number. Operations 0 and 4 resolve an OXID to this
 * process's bindings, and 4 adds an extra group. Operation 1 pings a known set, operation 2
 * creates or updates a set before pinging it, and operation 3 answers with a zero. Any other
 * number is logged and answered with error 1745. Ping sets map a key to a Vector of OIDs, and each
 * ping refreshes the last-used time of every OID still in ObjectRegistry.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

final class OxidResolver
{
    private static final Uuid resolverUuid = new Uuid(decode(""));

    /**
     * An OXID equal to this constant or to the registry start time is resolved without a log
     * entry.
     */
    static final long localOxid = 7021788454466775370L;

    int counter = 117669;

    private static DualStringArray localBindings;

    private static Hashtable setsByKey;

    static Uuid instanceUuid;

    private static Hashtable pendingSets;

    static boolean shuttingDown = false;

    static DualStringArray getLocalBindings()
    {
        return localBindings;
    }

    static void configure(PrintStream ps)
    {
    }

    /**
     * When the handler succeeds, its reply is sent as fragments. An ErrorCodeException is sent
     * back as a fault carrying its code. Any other IOException is dropped and no reply is sent.
     */
    void handleRequest(RpcConnection conn, ByteArrayReader reader, int opnum, long callId,
            int contextId, Uuid objectUuid, Uuid cid, int authLength, PrintStream ps)
    {
        boolean z = Dispatch.branchFlag;
        {
            try
            {
                NDRWriter writer = new NDRWriter(true, ps);

                writer.setAlignmentEnabled(true);

                switch (opnum)
                {

                // Each case stops at its break while Dispatch.branchFlag is false.
                case 0:
                    handleResolveOxid(reader, writer, false);
                    if (!z) break;

                case 1:
                    handleSimplePing(reader, writer);
                    if (!z) break;

                case 2:
                    handleComplexPing(reader, writer);
                    if (!z) break;

                case 3:
                    reader.beginGroup(decode(""));
                    reader.endGroup();
                    writer.beginGroup(decode(""));
                    writer.writeLowWord(0L, decode(""), decode(""));
                    writer.endGroup();
                    if (!z) break;

                case 4:
                    handleResolveOxid(reader, writer, true);
                    if (!z) break;

                default:
                    Log.log(3, ErrorMessages.translate(ErrorMessages.IOXID_RESOLVER_METHOD_NOT_IMPLEMENTED,
                        Integer.toString(opnum)));

                    throw new ErrorCodeException(1745);
                }

                conn.sendFragments(writer, callId, contextId, 0L);
            }
            catch (ErrorCodeException ex)
            {
                conn.sendResponse(ex, callId, contextId);
            }
            catch (IOException ex)
            {
            }
            return;
        }
    }

    private void handleSimplePing(ByteArrayReader reader, NDRWriter writer)
        throws IOException
    {
        // An unknown set key is logged and answered with status 1 without pinging anything; a
        // known key is pinged and answered with status 0.
        reader.beginGroup(decode(""));

        long setKey = reader.readAlignedLong(decode(""), decode(""));

        reader.endGroup();

        Vector s = (Vector) setsByKey.get(new Long(setKey));

        writer.beginGroup(decode(""));

        if (s == null)
        {
            Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET, decode(""),
                Long.toString(setKey)));

            writer.writeLowWord(1L, decode(""), decode(""));

            writer.endGroup();

            return;
        }

        pingSetEntries(setKey, s);

        writer.writeLowWord(0L, decode(""), decode(""));

        writer.endGroup();
    }

    private void pingSetEntries(long setKey, Vector v)
    {
        Enumeration e = v.elements();

        while (e.hasMoreElements())
        {
            Long oid = (Long) e.nextElement();

            // OIDs no longer present in the registry are skipped silently.
            ObjectRefProxy o = ObjectRegistry.findByOid(oid);

            if (o != null)
            {
                o.updateLastUsedTime();
            }
        }
    }

    private void handleComplexPing(ByteArrayReader reader, NDRWriter writer)
        throws IOException
    {
        RefChangeSet changeSet = new RefChangeSet();

        changeSet.readChanges(reader);

        long setKey = changeSet.getSetId();

        Vector v;

        // Key 0 asks for a new set. Its key starts at the current time in milliseconds and rises
        // until free: if 1000 is taken and 1001 is not, the set gets 1001. The lock on setsByKey
        // keeps two new sets from claiming the same key.
        if (setKey == 0)
        {
            v = new Vector();

            synchronized (setsByKey)
            {
                setKey = System.currentTimeMillis();

                while (setsByKey.containsKey(new Long(setKey)))
                    setKey++;

                setsByKey.put(new Long(setKey), v);
            }
        }
        else
        {
            v = (Vector) setsByKey.get(new Long(setKey));

            // An unknown nonzero key is logged and then created empty instead of rejected.
            if (v == null)
            {
                Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_ON_UNKNOWN_SET_CREATING_IT, decode(""),
                    Long.toString(setKey)));

                v = new Vector();

                setsByKey.put(new Long(setKey), v);
            }
        }

        Vector add = changeSet.getAdd();

        Vector del = changeSet.getDel();

        Enumeration e = add.elements();

        while (e.hasMoreElements())
        {
            Object oidx = e.nextElement();

            v.addElement(oidx);
        }

        // Additions go in before the ping and deletions come out after it, so both newly added
        // OIDs and OIDs about to be removed get their time refreshed. removeElement drops only the
        // first match, so an OID added twice stays once.
        pingSetEntries(setKey, v);

        e = del.elements();

        while (e.hasMoreElements())
        {
            Object id = e.nextElement();

            v.removeElement(id);
        }

        // The reply carries the set key actually used, which is how a caller that sent 0 learns
        // its new key.
        changeSet.setSetId(setKey);

        changeSet.writeWithValue(writer, 0L);
    }

    private void handleResolveOxid(ByteArrayReader reader, NDRWriter writer, boolean isResolveOxid2)
        throws IOException
    {
        boolean z = Dispatch.branchFlag;
        {
            String str = decode("") + (isResolveOxid2 ? "" : "") + decode("");

            reader.beginGroup(str + decode(""));

            long oxid = reader.readAlignedLong(decode(""), decode(""));

            int protSeqCount = reader.readUnsignedShort(decode(""),
                decode(""));

            reader.readUnsignedInt(decode(""),
                decode(""));

            // The protocol sequence values are read only to consume them and do not affect the
            // reply.
            for (int i = 0; i < protSeqCount; i++)
            {
                reader.readUnsignedShort(decode(""),
                    decode("") + i + "");

            }

            reader.endGroup();

            writer.beginGroup(str + decode(""));

            long status = 0L;

            long startTime = ObjectRegistry.getStartTime();

            if (!z)
            {
                // An unrecognized OXID is only logged; the reply still describes the local
                // bindings.
                if ((oxid != startTime) && (oxid != localOxid))
                {
                    Log.log(1, ErrorMessages.translate(ErrorMessages.REQUEST_RECEIVED_FOR_UNKNOWN_OXID, str,
                                                       Long.toHexString(oxid)));
                }

                DualStringArray bindings = ObjectRegistry.getBindings();

                writer.writeLowWord(writer.nextCallId(), decode(""),
                    decode(""));

                writer.writeLowWord(bindings.size() - 2, decode(""),
                    decode(""));

                bindings.write(writer);

                writer.writeUuid(ObjectRegistry.getLocalUuid(), decode(""));

                writer.writeLowWord(1L, decode(""), decode(""));

                // Only the extended form of the operation writes this extra group of two shorts.
                if (isResolveOxid2)
                {
                    writer.beginGroup(decode(""));

                    writer.writeShortLabeled(5, decode(""), decode(""));

                    writer.writeShortLabeled(2, decode(""), decode(""));

                    writer.endGroup();

                }
                // The status written is always 0.
                writer.writeLowWord(status, decode(""), decode(""));

                writer.endGroup();
            }
        }
    }

    static ObjectRegistry context;

    static OxidResolver instance = new OxidResolver();

    static boolean started = false;

    static
    {
        // The local handler is initialized before its string bindings are read, because those
        // bindings seed localBindings.
        LocalConnectionHandler.init(-1);

        localBindings = new DualStringArray();

        String[] bindings = LocalConnectionHandler.getStringBindings();

        // Each string binding is added under the same tag, followed by two fixed security
        // bindings.
        for (int i = 0; i < bindings.length; i++)
            localBindings.addStringBinding(DualStringArray.TAG_STRING_BINDING, bindings[i]);

        localBindings.addSecurityBinding(10
                , 65535, "");

        localBindings.addSecurityBinding(0, 0,
            "");

        // The registry is built from the finished binding list, so the bindings must be complete
        // before this line.
        context = new ObjectRegistry(localBindings);

        setsByKey = new Hashtable();

        instanceUuid = new Uuid();

        pendingSets = new Hashtable();
    }

    // Restores an XOR-masked string literal.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0, length = chars.length; i < length; i++)
            chars[i] ^= "ga%@\021"
                        .charAt(i % 5);
        return new String(chars);
    }

}
