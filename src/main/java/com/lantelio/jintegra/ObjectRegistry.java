/*
 * Keeps the registry of Java objects exported to remote callers and answers the remote reference
 * requests on them: query for further interfaces, add references and release references.
 * proxyTable maps each exported object to its proxy and also serves as the lock that marshal and
 * handleRemRelease share. The uuid and oid tables index the same kind of proxy by IPID and by
 * boxed oid. Incoming bytes are read with ByteArrayReader and replies are written with NDRWriter.
 * The class's static setup starts two repeating tasks and a shutdown hook that work on proxyTable
 * for the life of the JVM.
 */
package com.lantelio.jintegra;

import com.dorrotor.license.LicenseException;
import com.lantelio.spi.CallerCredentials;
import com.lantelio.spi.Executable;
import com.lantelio.spi.Executor;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;

class ObjectRegistry
{
    /**
     * Keys are boxed Long values, so lookups compare by numeric value rather than by identity.
     */
    private static Hashtable objectsByOid = new Hashtable();
    /**
     * Keyed by IPID; handleRemQueryInterface, handleRemAddRef and handleRemRelease resolve every
     * incoming IPID through this table.
     */
    private static Hashtable objectsByUuid = new Hashtable();

    /**
     * Created once, when the class loads, and shared by every ObjectRegistry instance.
     */
    private static Uuid localUuid = new Uuid();
    /**
     * Captured when the class loads, so it marks when the registry was first used, not when a
     * constructor ran.
     */
    private static long startTime = System.currentTimeMillis();
    private int counter;
    private static volatile int sequence;
    /**
     * Taken from Dispatch once; both the periodic tasks and newEntry's thread-context lookup go
     * through this executor.
     */
    private static Executor executor;
    private static boolean licensed;
    /**
     * Stays null until setExportChecker is called; while null, newEntry exports every object.
     */
    private static ObjectExportChecker exportChecker;
    /**
     * Static but assigned by the constructor, so each new ObjectRegistry replaces the value seen
     * by all callers of getBindings.
     */
    private static DualStringArray bindings;
    /**
     * Maps an exported Java object to its proxy; its monitor makes marshal's find-or-create step
     * and handleRemRelease's release step mutually exclusive.
     */
    static JHashtable proxyTable;
    
    static {
        ObjectRegistry.executor = Dispatch.getExecutor();
        ObjectRegistry.licensed = false;
        ObjectRegistry.exportChecker = null;
        // proxyTable is created before the tasks below are scheduled, because both tasks enumerate
        // it and would otherwise find it null.
        ObjectRegistry.proxyTable = new JHashtable();
        // the lease sweep, the delayed releases, and the release of every reference at shutdown
        ObjectRegistry.executor.executeRepeatedly(new Executable() {
            public void execute() {
                touchEntries();
            }
        }, InterfaceIds.PONG_SLEEP_INTERVAL_MILLIS);
        ObjectRegistry.executor.executeRepeatedly(new Executable() {
            public void execute() {
                releaseExpiredProxies();
            }
        }, 1000L);
        Runtime.getRuntime().addShutdownHook(new ShutdownHook());
    }
    
    /**
     * Concatenates the current sizes of the oid table and the uuid table, in that order.
     */
    static String describeTables() {
        return unscramble("") + ObjectRegistry.objectsByOid.size() + unscramble("") + ObjectRegistry.objectsByUuid.size();
    }
    
    /**
     * Accepts a class only by the prefix of its fully qualified name and throws LicenseException
     * otherwise; licensed is set true only here.
     */
    protected static synchronized void checkLicense(final Class clazz) {
        if (!clazz.getName().startsWith(unscramble(""))) {
            throw new LicenseException(unscramble(""));
        }
        ObjectRegistry.licensed = true;
    }
    
    static void setDebugStream(final PrintStream printStream) {
    }
    
    /**
     * Install-once: a second call throws only if the first installed a non-null checker, so
     * setExportChecker(null) followed by setExportChecker(c) succeeds.
     */
    static synchronized void setExportChecker(final ObjectExportChecker exportChecker) throws SecurityException {
        if (ObjectRegistry.exportChecker != null) {
            throw new SecurityException(ErrorMessages.OBJECT_EXPORT_CHECKER_ALREADY_INSTALLED);
        }
        ObjectRegistry.exportChecker = exportChecker;
    }
    
    static void init() {
    }
    
    /**
     * Null-safe: a null reference yields null instead of throwing.
     */
    static Object unwrapRef(final StdObjRef obj) {
        return (obj == null) ? null : obj.getObject();
    }
    
    static long getStartTime() {
        return ObjectRegistry.startTime;
    }
    
    static void registerByUuid(final Uuid key, final ObjectRefProxy value) {
        ObjectRegistry.objectsByUuid.put(key, value);
    }
    
    /**
     * The oid is boxed here, so findByOid must be given a Long of the same value to find the
     * entry.
     */
    static void registerByOid(final long oid, final ObjectRefProxy value) {
        ObjectRegistry.objectsByOid.put(new Long(oid), value);
    }
    
    static void unregisterByUuid(final Uuid key) {
        ObjectRegistry.objectsByUuid.remove(key);
    }
    
    static void unregisterByOid(final long oid) {
        ObjectRegistry.objectsByOid.remove(new Long(oid));
    }
    
    static Uuid getLocalUuid() {
        return ObjectRegistry.localUuid;
    }
    
    static ObjectRefProxy findByUuid(final Uuid key) {
        return (ObjectRefProxy)ObjectRegistry.objectsByUuid.get(key);
    }
    
    static ObjectRefProxy findByOid(final Long key) {
        return (ObjectRefProxy)ObjectRegistry.objectsByOid.get(key);
    }
    
    static DualStringArray getBindings() {
        return ObjectRegistry.bindings;
    }
    
    /**
     * Constructing a registry has one effect, overwriting the shared bindings.
     */
    ObjectRegistry(final DualStringArray bindings) {
        ObjectRegistry.bindings = bindings;
    }
    
    // a request on an object IPID (RpcConnection); the reply goes back on the call's presentation context
    void handleRequest(final RpcConnection rpcConnection, final ByteArrayReader byteArrayReader, final int opnum, final long callId, final int contextId, final Uuid ipid, final Uuid causalityId, final int authLength, final CallerCredentials callerCredentials, final PrintStream printStream) {
        // The writer is created with alignment on before IncomingCall takes it, so every reply
        // field is aligned; callId is passed on as an int.
        final NDRWriter ndrWriter = new NDRWriter(true, printStream);
        ndrWriter.setAlignmentEnabled(true);
        IncomingCall.dispatch(new IncomingCall(this, rpcConnection, byteArrayReader, ndrWriter, (int)callId, contextId, opnum, ipid, causalityId, authLength, callerCredentials));
    }
    
    /**
     * Reads the IPID, a count and that many interface IDs, then writes one entry per interface
     * followed by an overall HRESULT. If the IPID is unknown, it writes a zero word and a fixed
     * error code instead. With Dispatch.flowFlag unset, each branch closes both reply groups
     * before returning.
     */
    void handleRemQueryInterface(final ByteArrayReader byteArrayReader, final NDRWriter ndrWriter) throws IOException {
        final boolean flow = Dispatch.flowFlag;
        byteArrayReader.beginGroup(unscramble(""));
        final Uuid ipid = byteArrayReader.readUuid(unscramble(""), unscramble(""));
        byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
        final int count = byteArrayReader.readInt(unscramble(""), unscramble(""));
        byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
        // A negative count is rejected before any array is touched, so the loop below never runs
        // with a negative bound.
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        Uuid[] iids = new Uuid[0];
        int length = 0;
        // The loop alternates between a bound check (step 1) and reading one interface ID (step
        // 0), so exactly count IDs are read, and none when count is 0.
        int step = flow ? 0 : 1;
        while (true) {
            if (step != 0) {
                if (length < count) {
                    step = 0;
                    continue;
                }
                byteArrayReader.endGroup();
                ndrWriter.beginGroup(unscramble(""));
                ndrWriter.beginGroup(unscramble(""));
                // Lookup happens only after all request IDs have been consumed, so the reader is
                // fully drained even when the IPID turns out to be unknown.
                final ObjectRefProxy proxy = findByUuid(ipid);
                if (!flow) {
                    if (proxy != null) {
                        ndrWriter.writeLowWord(ndrWriter.nextCallId(), unscramble(""), unscramble(""));
                        ndrWriter.writeLowWord(count, unscramble(""), unscramble(""));
                        // Each flag starts at 1 and is cleared by the first entry of the opposite
                        // outcome. With count 0 both stay 1 and the result is 0; with 3 IDs of
                        // which 2 are found both end at 0 and the result is 1.
                        int allFailed = 1;
                        int allSucceeded = 1;
                        int i = 0;
                        int innerStep = flow ? 0 : 1;
                        while (true) {
                            if (innerStep != 0) {
                                if (i >= count) {
                                    // S_FALSE unless every interface was found (S_OK) or none was (E_NOINTERFACE)
                                    long hresult = 1L;
                                    pickResult: {
                                        if (allSucceeded != 0) {
                                            hresult = 0L;
                                            if (!flow) {
                                                break pickResult;
                                            }
                                        }
                                        if (allFailed != 0) {
                                            hresult = 2147500034L;
                                        }
                                    }
                                    ndrWriter.writeLowWord(hresult, unscramble(""), unscramble(""));
                                    if (flow) {
                                        break;
                                    }
                                    ndrWriter.endGroup();
                                    ndrWriter.endGroup();
                                    return;
                                }
                                innerStep = 0;
                            }
                            else {
                                // Each requested interface is resolved separately on the same
                                // proxy, and the entries are written in request order.
                                final StdObjRef objRef = proxy.getInterfaceRef(iids[i]);
                                writeEntry: {
                                    // A missing interface still produces a full entry, with
                                    // E_NOINTERFACE and zero-filled reference fields, so the reply
                                    // has exactly count entries.
                                    if (objRef == null) {
                                        final Object[] args = { ipid, proxy, iids[i] };
                                        Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_IID_NOT_SUPPORTED, args));
                                        // E_NOINTERFACE
                                        ndrWriter.writeLowWord(2147500034L, unscramble(""), unscramble(""));
                                        ndrWriter.writePlaceholder(8);
                                        ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                                        ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                                        ndrWriter.writeLongHeaded(0L, unscramble(""), unscramble(""));
                                        ndrWriter.writeLongHeaded(0L, unscramble(""), unscramble(""));
                                        ndrWriter.writeUuid(InterfaceIds.NULL_UUID, unscramble(""));
                                        allSucceeded = 0;
                                        if (!flow) {
                                            break writeEntry;
                                        }
                                    }
                                    // A found interface is written as a zero status, a fresh call
                                    // id from the writer and the reference itself.
                                    ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                                    ndrWriter.writeLowWord(ndrWriter.nextCallId(), unscramble(""), unscramble(""));
                                    objRef.writeTo(ndrWriter);
                                    allFailed = 0;
                                }
                                ++i;
                                innerStep = 1;
                            }
                        }
                    }
                    // Reached when no proxy is registered under the IPID. Only a zero word and a
                    // fixed error code follow; no per-interface entries are written.
                    Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_RECEIVED_ON_UNKNOWN_IPID, unscramble(""), ipid));
                    ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                    ndrWriter.writeLowWord(2147549460L, unscramble(""), unscramble(""));
                    ndrWriter.endGroup();
                    ndrWriter.endGroup();
                    return;
                }
            }
            else {
                // Grows the array only as entries are actually read, so a large declared count
                // does not allocate up front.
                iids = ensureCapacity(iids, length);
                iids[length] = byteArrayReader.readUuid(unscramble(""), unscramble("") + length + "");
            }
            ++length;
            step = 1;
        }
    }
    
    /**
     * Reads count entries, each holding an IPID, a public reference count and one skipped word. It
     * adds the references to the matching proxy and records 0 for a known IPID or 1 for an unknown
     * one. The reply is the count, one result word per entry, and then a zero word.
     */
    void handleRemAddRef(final ByteArrayReader byteArrayReader, final NDRWriter ndrWriter) throws IOException {
        final boolean flow = Dispatch.flowFlag;
        byteArrayReader.beginGroup(unscramble(""));
        final int count = byteArrayReader.readInt(unscramble(""), unscramble(""));
        byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        long[] results = new long[0];
        int length = 0;
        int step = flow ? 0 : 1;
        while (true) {
            if (step != 0) {
                if (length < count) {
                    step = 0;
                    continue;
                }
                byteArrayReader.endGroup();
                ndrWriter.beginGroup(unscramble(""));
                // The count is echoed first so the per-entry results that follow can be read as a
                // counted array.
                ndrWriter.writeLowWord(count, unscramble(""), unscramble(""));
                int n = 0;
                if (!flow || !flow) {
                    while (true) {
                        if (n >= count) {
                            ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                            ndrWriter.endGroup();
                            if (!flow) {
                                return;
                            }
                        }
                        else {
                            // results[n] is 0 when the IPID at position n was found and 1 when it
                            // was not, in request order.
                            ndrWriter.writeLowWord(results[n], unscramble(""), unscramble("") + n + "");
                        }
                        ++n;
                    }
                }
            }
            else {
                byteArrayReader.beginGroup(unscramble("") + length + "");
                results = ensureCapacity(results, length);
            }
            final Uuid ipid = byteArrayReader.readUuid(unscramble(""), unscramble(""));
            final long publicRefs = byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
            byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
            // No lock is taken here, unlike in handleRemRelease; the proxy's own addReferences is
            // relied on for its count.
            final ObjectRefProxy proxy = findByUuid(ipid);
            if (proxy != null) {
                results[length] = 0L;
                // The unsigned count is passed on as an int.
                proxy.addReferences((int)publicRefs);
                if (flow) {
                    Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, unscramble(""), ipid));
                    results[length] = 1L;
                }
            }
            else {
                Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, unscramble(""), ipid));
                results[length] = 1L;
            }
            byteArrayReader.endGroup();
            ++length;
            step = 1;
        }
    }
    
    /**
     * Reads entries laid out the same way as in handleRemAddRef and drops publicRefs references
     * from each known proxy. Unknown IPIDs are logged. With Dispatch.flowFlag unset, the reply is
     * a single zero word after the count loop.
     */
    void handleRemRelease(final ByteArrayReader byteArrayReader, final NDRWriter ndrWriter) throws IOException {
        final boolean flow = Dispatch.flowFlag;
        byteArrayReader.beginGroup(unscramble(""));
        final int count = byteArrayReader.readInt(unscramble(""), unscramble(""));
        byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
        if (count < 0) {
            throw new IOException("Invalid count: " + count);
        }
        long[] results = new long[0];
        int length = 0;
        int step = flow ? 0 : 1;
        while (true) {
            if (step != 0) {
                if (length < count) {
                    step = 0;
                    continue;
                }
                byteArrayReader.endGroup();
                ndrWriter.beginGroup(unscramble(""));
                int j = 0;
                if (!flow) {
                    int innerStep = flow ? 0 : 1;
                    while (true) {
                        if (innerStep != 0) {
                            if (j < count) {
                                innerStep = 0;
                                continue;
                            }
                            ndrWriter.writeLowWord(0L, unscramble(""), unscramble(""));
                            ndrWriter.endGroup();
                            if (!flow) {
                                return;
                            }
                        }
                        else {
                            // RemRelease has no [out] results, only its HRESULT ([MS-DCOM] 3.1.1.5.6.1.3)
                        }
                        ++j;
                        innerStep = 1;
                    }
                }
            }
            else {
                byteArrayReader.beginGroup(unscramble("") + length + "");
                results = ensureCapacity(results, length);
            }
            final Uuid ipid = byteArrayReader.readUuid(unscramble(""), unscramble(""));
            final long publicRefs = byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
            byteArrayReader.readUnsignedInt(unscramble(""), unscramble(""));
            final ObjectRefProxy proxy = findByUuid(ipid);
            if (proxy != null) {
                results[length] = 0L;
                // Holding proxyTable here keeps a release from interleaving with marshal's lookup
                // and addReferences on the same entry.
                synchronized (ObjectRegistry.proxyTable) {
                    proxy.releaseReferences(publicRefs);
                }
            }
            else {
                Log.log(1, ErrorMessages.translate(ErrorMessages.IREM_UNKNOWN_REQUEST_RECEIVED_ON_UNKNOWN_IPID, unscramble(""), ipid));
                results[length] = 1L;
            }
            byteArrayReader.endGroup();
            ++length;
            step = 1;
        }
    }
    
    static void unexport(final Object key) {
        ObjectRegistry.proxyTable.remove(key);
    }
    
    /**
     * In native mode the lookup goes to NativeObjectProxy and proxyTable is never consulted.
     */
    static ObjectProxy findProxy(final Object key) {
        return Dispatch.isNativeMode() ? com.lantelio.jintegra.NativeObjectProxy.proxyFor(key) : ((ObjectProxy)ObjectRegistry.proxyTable.get(key));
    }
    
    static void registerObject(final Object key, final ObjectRefProxy value) {
        ObjectRegistry.proxyTable.put(key, value);
    }
    
    /**
     * Resolves o to an object reference for interface uuid. An object that already wraps a
     * reference (RemoteObjRef, Dispatch or StdObjRef) reuses it. In native mode the result is a
     * native thunk. Otherwise the object is exported through a proxyTable entry, creating one on
     * first use.
     */
    static StdObjRef marshal(final Object o, final Uuid uuid, final AuthInfo authInfo) throws IOException {
        StdObjRef objRef = null;
        if (o instanceof RemoteObjRef) {
            objRef = ((RemoteObjRef)o).getJintegraDispatch().getObjRef();
        }
        else if (o instanceof Dispatch) {
            objRef = ((Dispatch)o).getObjRef();
        }
        else if (o instanceof StdObjRef) {
            objRef = (StdObjRef)o;
        }
        if (objRef != null) {
            // An existing reference is only narrowed to the requested interface and
            // authentication; no proxy entry is created for it.
            return objRef.forInterface(uuid, authInfo);
        }
        // A null uuid defaults to IID_IDISPATCH. A zero thunk handle means no thunk could be made,
        // and the method returns null.
        if (Dispatch.isNativeMode()) {
            Uuid effectiveIid = uuid;
            if (uuid == null) {
                effectiveIid = InterfaceIds.IID_IDISPATCH;
            }
            final long thunkFor = com.lantelio.jintegra.NativeObjectProxy.thunkFor(o, effectiveIid.toString());
            return (thunkFor == 0L) ? null : new NativeObjRef(effectiveIid.toString(), 0, thunkFor);
        }
        ObjectRefProxy objectRefProxy = null;
        try {
            // Lookup and creation happen under one lock, so two threads marshalling the same new
            // object cannot both create an entry.
            synchronized (ObjectRegistry.proxyTable) {
                objectRefProxy = (ObjectRefProxy)ObjectRegistry.proxyTable.get(o);
                if (objectRefProxy == null) {
                    objectRefProxy = newEntry(o);
                    if (Dispatch.flowFlag) {
                        objectRefProxy.addReferences(1);
                    }
                }
                else {
                    // An existing entry gains a reference for the duration of building the
                    // reference; the finally block below takes it back.
                    objectRefProxy.addReferences(1);
                }
            }
            // With no interface given, the proxy builds its default reference; otherwise it builds
            // the reference for that interface.
            if (uuid == null) {
                return objectRefProxy.createObjRef();
            }
            return objectRefProxy.getInterfaceRef(uuid);
        }
        finally {
            // Runs whenever an entry was obtained, including when building the reference throws,
            // so the temporary reference is always dropped.
            if (objectRefProxy != null) {
                objectRefProxy.releaseReferences(1L);
            }
        }
    }
    
    /**
     * Creates and stores the proxy for a not-yet-exported object. The only caller shown, marshal,
     * holds the proxyTable lock, which keeps the check and the put atomic.
     */
    private static ObjectRefProxy newEntry(final Object obj) throws ErrorCodeException {
        Object currentThreadContext = null;
        // A veto from the installed checker stops the export with a fixed error code before
        // anything is stored.
        if (ObjectRegistry.exportChecker != null && !ObjectRegistry.exportChecker.exportAllowed(obj)) {
            throw new ErrorCodeException(2147549467L);
        }
        // The proxy is bound to the caller's executor context, or to the default context when the
        // caller runs outside one.
        currentThreadContext = ObjectRegistry.executor.getCurrentThreadContext();
        if (currentThreadContext == null) {
            currentThreadContext = DefaultThreadContext.get();
        }
        final ObjectRefProxy objectRefProxy = new ObjectRefProxy(obj, currentThreadContext);
        ObjectRegistry.proxyTable.put(obj, objectRefProxy);
        return objectRefProxy;
    }
    
    /**
     * Walks every entry in proxyTable with one timestamp sampled for the whole pass. For each
     * entry whose owner is not a Jvm, it calls getRemainingLeaseMillis with that time and discards
     * the result.
     */
    static void touchEntries() {
        final boolean flow = Dispatch.flowFlag;
        final long currentTimeMillis = System.currentTimeMillis();
        final Enumeration elements = ObjectRegistry.proxyTable.elements();
        int step = flow ? 0 : 1;
        entries: while (true) {
            if (step != 0) {
                if (!elements.hasMoreElements()) {
                    return;
                }
                step = 0;
                continue;
            }
            final ObjectRefProxy objectRefProxy = (ObjectRefProxy)elements.nextElement();
            // The owner is read directly from the entry; the Jvm check on it decides whether this
            // entry is skipped.
            Object local = objectRefProxy.owner;
            // entries living in a Jvm context are skipped
            while (!(local instanceof Jvm)) {
                local = objectRefProxy;
                if (!flow) {
                    ((ObjectRefProxy)local).getRemainingLeaseMillis(currentTimeMillis);
                    step = 1;
                    continue entries;
                }
            }
            step = 1;
        }
    }
    
    /**
     * Disposes every proxy whose countZeroTime holds a time earlier than now. Both -1 and 0 mean
     * no release is pending.
     */
    static void releaseExpiredProxies() {
        final long currentTimeMillis = System.currentTimeMillis();
        final Enumeration elements = ObjectRegistry.proxyTable.elements();
        int step = Dispatch.flowFlag ? 0 : 1;
        while (true) {
            if (step != 0) {
                if (!elements.hasMoreElements()) {
                    return;
                }
                step = 0;
                continue;
            }
            final ObjectProxy objectProxy = (ObjectProxy)elements.nextElement();
            synchronized (objectProxy) {
                // The comparison is strict: with countZeroTime 5000, a pass at 5000 keeps the
                // proxy and a pass at 5001 disposes it. Passes run about once a second, so
                // disposal can come up to about a second after the stored time.
                if (objectProxy.countZeroTime != -1L && objectProxy.countZeroTime != 0L && objectProxy.countZeroTime < currentTimeMillis) {
                    // Reset before dispose, under the proxy's lock, so a later pass cannot dispose
                    // the same proxy a second time.
                    objectProxy.countZeroTime = -1L;
                    objectProxy.dispose();
                }
            }
            step = 1;
        }
    }
    
    /**
     * Returns the same array if index already fits; otherwise grows to max(index + 1, twice the
     * length). Starting from length 0, successive indexes 0, 1, 2 and 4 give lengths 1, 2, 4 and
     * 8.
     */
    private static Uuid[] ensureCapacity(final Uuid[] array, final int index) {
        if (index < array.length) {
            return array;
        }
        final Uuid[] grown = new Uuid[Math.max(index + 1, array.length * 2)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }
    
    /**
     * Same growth rule as the Uuid version, applied to the per-entry result codes.
     */
    private static long[] ensureCapacity(final long[] array, final int index) {
        if (index < array.length) {
            return array;
        }
        final long[] grown = new long[Math.max(index + 1, array.length * 2)];
        System.arraycopy(array, 0, grown, 0, array.length);
        return grown;
    }
    
    // Strings are stored XOR-scrambled with a repeating five-value key
    private static String unscramble(final String s) {
        // Works on a copy of the characters, so the length is preserved. Applying the same XOR
        // twice returns the input.
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        for (int i = 0; i < length; ++i) {
            final int key;
            // Position i uses the key value at i % 5, so the key repeats every five characters.
            switch (i % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 4;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 72;
                    break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
        return new String(chars);
    }
}
