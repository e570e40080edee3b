/*
 * Models a bind PDU, which is either filled from a BindContext and serialized by write, or parsed
 * from a ByteArrayReader by readHeader and then readBody. Parsing stores the fragment sizes,
 * association group, context id, UUIDs and auth fields that the getters return. write lays out the
 * header, a single presentation context item and, when an Auth other than NullAuth is present, an
 * auth trailer whose size writeAuth records in authLength. readBody walks the same layout but
 * accepts several context items and keeps only the first. It then parses an auth trailer whose
 * payload sizes come from its own flag bits. Subclasses change the packet type, struct label and
 * auth payload by overriding writeHeader, getStructName and writeAuth.
 */
package com.lantelio.jintegra;

import java.io.IOException;

class RpcBind
  implements RpcMessage
{
  /**
   * readBody fills this from the first UUID of the first context item, the slot that write fills
   * from interfaceId.
   */
  Uuid serverUuid;
  private Uuid interfaceId;
  private int interfaceVersion;
  final int getAuthLength()
  {
    return this.authLength;
  }
  
  /**
   * The transfer-syntax UUID that write places in its single context item, paired with version 2.
   */
  private static final Uuid NDR_TRANSFER_SYNTAX = new Uuid(decodeString(""));
  private long authContextId;
  private long assocGroup;
  private long callId;
  private int contextId;
  private Auth auth;
  /**
   * readBody sets this from the auth trailer, with bit 0x2000000 cleared after it has been used.
   */
  long flags;
  /**
   * Stays zero until readBody copies it from the header or writeAuth measures the bytes it wrote.
   */
  int authLength = 0;
  int maxXmitFrag;
  int maxRecvFrag;
  /**
   * AUTH_TYPE and AUTH_LEVEL are the first two bytes of the auth trailer that write emits.
   */
  static final int AUTH_TYPE = 10;
  /**
   * write always sends these sizes, whatever values were parsed into maxXmitFrag and maxRecvFrag.
   */
  private static final int MAX_XMIT_FRAG = 5840;
  private static final int MAX_RECV_FRAG = 5840;
  private static final int AUTH_LEVEL = 2;
  
  Uuid getServerUuid()
  {
    return this.serverUuid;
  }
  
  long getFlags()
  {
    return this.flags;
  }
  
  long getAssocGroup()
  {
    return this.assocGroup;
  }
  
  int getMaxXmitFrag()
  {
    return this.maxXmitFrag;
  }
  
  int getMaxRecvFrag()
  {
    return this.maxRecvFrag;
  }
  
  Uuid getInterfaceId()
  {
    return this.interfaceId;
  }
  
  int getInterfaceVersion()
  {
    return this.interfaceVersion;
  }
  
  long getAuthContextId()
  {
    return this.authContextId;
  }
  
  long getCallId()
  {
    return this.callId;
  }
  
  RpcPduHeader readHeader(ByteArrayReader reader)
    throws IOException
  {
    RpcPduHeader header = new RpcPduHeader(reader);
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    // Rejects any packet type other than common-header slot 3, logging it before throwing an
    // unchecked RuntimeException.
    if (header.getPacketType() != commonHeader.getValue(3))
    {
      Log.logInfo(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(header.getPacketType())));
      
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(header.getPacketType())));
    }
    return header;
  }
  
  void readBody(ByteArrayReader reader, RpcPduHeader header)
    throws IOException
  {
    boolean flag = Dispatch.controlFlag;
    
    // callId and authLength come from the header, and everything else is read from the body in
    // wire order.
    this.callId = header.getCallId();
    this.authLength = header.getAuthLength();
    this.maxXmitFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
    this.maxRecvFrag = reader.readUnsignedShort(decodeString(""), decodeString(""));
    this.assocGroup = reader.readUnsignedInt(decodeString(""), decodeString(""));
    
    reader.beginGroup(decodeString(""));
    
    // Number of context items; only the first is kept, and the loop below consumes the rest.
    int contextCount = reader.readUnsignedByte(decodeString(""), decodeString(""));
    
    // The reserved byte and short are read only to advance the reader.
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    reader.readUnsignedShort(decodeString(""), decodeString(""));
    
    reader.beginGroup(decodeString(""));
    
    this.contextId = reader.readUnsignedShort(decodeString(""), decodeString(""));
    
    // A context item must carry exactly one transfer syntax; any other count aborts the parse.
    if (reader.readUnsignedByte(decodeString(""), decodeString("")) != 1)
    {
      Log.logInfo(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
      
      throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
    }
    reader.readUnsignedByte(decodeString(""), decodeString(""));
    
    reader.beginGroup(decodeString(""));
    this.serverUuid = reader.readUuid(decodeString(""), decodeString(""));
    
    reader.readUnsignedInt(decodeString(""), decodeString(""));
    
    reader.beginGroup(decodeString(""));
    
    // interfaceId and interfaceVersion take the item's second UUID and version, the position that
    // write fills with NDR_TRANSFER_SYNTAX and 2.
    this.interfaceId = reader.readUuid(decodeString(""), decodeString(""));
    
    this.interfaceVersion = ((int)reader.readUnsignedInt(decodeString(""), decodeString("")));
    
    // Closes the four groups opened above, innermost first.
    reader.endGroup();
    reader.endGroup();
    reader.endGroup();
    reader.endGroup();
    
    // the remaining presentation context items are read and discarded
    int index = 1;
    // With Dispatch.controlFlag clear, each pass tests the count: it either jumps to the else
    // branch to consume another item or falls through to the auth trailer and returns. For
    // example, contextCount 3 reads items 1 and 2 and then the trailer, while contextCount 0 or 1
    // goes straight to the trailer.
    boolean checkCount = !flag;
    while (true)
    {
      int transferCount;
      if (checkCount)
      {
        if (index < contextCount)
        {
          checkCount = false;
          continue;
        }
        // Once the items are consumed, authLength decides whether a trailer follows; zero returns
        // with no further reads.
        transferCount = this.authLength;
        if (!flag)
        {
          if (transferCount != 0)
          {
            // The trailer holds four single bytes, authContextId, a 7-byte string followed by
            // 4-byte alignment, an unused word, and then the flags.
            reader.beginGroup(decodeString(""));
            
            reader.readUnsignedByte(decodeString(""), decodeString(""));
            reader.readUnsignedByte(decodeString(""), decodeString(""));
            reader.readUnsignedByte(decodeString(""), decodeString(""));
            reader.readUnsignedByte(decodeString(""), decodeString(""));
            
            this.authContextId = reader.readUnsignedInt(decodeString(""), decodeString(""));
            
            reader.readBytesAsString(7, decodeString(""));
            reader.align(4);
            
            reader.readUnsignedInt(decodeString(""), decodeString(""));
            
            this.flags = reader.readUnsignedInt(decodeString(""), decodeString(""));
            
            int extraBlock = 0;
            // Bit 0x2000000 only signals an extra 8-byte block and is then cleared, so getFlags
            // reports flags without it. The int mask sign-extends to a long, so only that bit is
            // dropped.
            if ((this.flags & 0x2000000) != 0L)
            {
              extraBlock = 1;
              this.flags &= 0xFDFFFFFF;
            }
            
            int firstLength = 0;
            // Bits 0x1000 and 0x2000 each add a descriptor of length, second short and offset;
            // only the lengths are kept.
            if ((this.flags & 0x1000) != 0L)
            {
              firstLength = reader.readUnsignedShort(decodeString(""), decodeString(""));
              reader.readUnsignedShort(decodeString(""), decodeString(""));
              reader.readUnsignedInt(decodeString(""), decodeString(""));
            }
            
            int secondLength = 0;
            if ((this.flags & 0x2000) != 0L)
            {
              secondLength = reader.readUnsignedShort(decodeString(""), decodeString(""));
              reader.readUnsignedShort(decodeString(""), decodeString(""));
              reader.readUnsignedInt(decodeString(""), decodeString(""));
            }
            
            if (extraBlock != 0) {
              reader.readBytesAsString(8, decodeString(""));
            }
            // Payloads are consumed second-length first. For example, flags 0x2003000 with first
            // length 6 and second length 4 reads 8, 4 and then 6 bytes, and leaves flags at
            // 0x3000.
            reader.readBytesAsString(secondLength, decodeString(""));
            reader.readBytesAsString(firstLength, decodeString(""));
            
            reader.endGroup();
          }
          return;
        }
      }
      else
      {
        // Reads the next context item's header; its context id is dropped and its transfer count
        // is checked below.
        reader.beginGroup(decodeString(""));
        reader.readUnsignedShort(decodeString(""), decodeString(""));
        transferCount = reader.readUnsignedByte(decodeString(""), decodeString(""));
      }
      if (transferCount != 1)
      {
        Log.logInfo(ErrorMessages.RPC_BIND_PROTOCOL_ERROR);
        
        throw new RuntimeException(ErrorMessages.RPC_BIND_ERROR);
      }
      // The rest of this item is read only to move past it, and its UUIDs and versions are
      // discarded.
      reader.readUnsignedByte(decodeString(""), decodeString(""));
      
      reader.beginGroup(decodeString(""));
      reader.readUuid(decodeString(""), decodeString(""));
      reader.readUnsignedInt(decodeString(""), decodeString(""));
      
      reader.beginGroup(decodeString(""));
      reader.readUuid(decodeString(""), decodeString(""));
      reader.readUnsignedInt(decodeString(""), decodeString(""));
      
      reader.endGroup();
      reader.endGroup();
      reader.endGroup();
      reader.endGroup();
      
      index++;
      // Setting checkCount again sends the next pass back through the count test.
      checkCount = true;
    }
  }
  
  RpcBind() {}
  
  RpcBind(ByteArrayReader reader)
    throws IOException
  {
    // getStructName is a virtual call, so an overriding subclass's label is used even inside this
    // base constructor.
    reader.beginGroup(getStructName());
    
    RpcPduHeader header = readHeader(reader);
    
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    if (header.getPacketType() != commonHeader.getValue(3))
    {
      Log.logInfo(ErrorMessages.translate(ErrorMessages.RPC_EXPECTED_BIND_BUT_GOT, Integer.toString(header.getPacketType())));
      
      throw new RuntimeException(ErrorMessages.translate(ErrorMessages.EXPECTED_BIND_BUT_GOT, Integer.toString(header.getPacketType())));
    }
    
    readBody(reader, header);
    
    reader.endGroup();
  }
  
  /**
   * Takes call id, auth context id, association group and the context id for interfaceId from
   * bindContext; auth may be null, which write treats like NullAuth.
   */
  RpcBind(Uuid interfaceId, int interfaceVersion, BindContext bindContext, Auth auth)
  {
    this.interfaceId = interfaceId;
    this.interfaceVersion = interfaceVersion;
    this.callId = bindContext.getCallId();
    this.authContextId = bindContext.getAuthContextId();
    this.contextId = bindContext.getContextId(interfaceId);
    this.assocGroup = bindContext.getAssocGroup();
    
    this.auth = auth;
  }
  
  void writeHeader(NDRWriter out, long callId)
    throws IOException
  {
    IRpcCommonHeader commonHeader = (IRpcCommonHeader)InternalInstanciator.getObj(this);
    new RpcPduHeader(commonHeader.getValue(3), 0, callId)
      .write(out);
  }
  
  String getStructName()
  {
    return decodeString("");
  }
  
  final void write(NDRWriter out)
    throws IOException
  {
    out.beginGroup(getStructName());
    
    // The header is written before any auth bytes exist, so authLength is only known after
    // writeAuth runs and can be read afterwards through getAuthLength.
    writeHeader(out, this.callId);
    out.writeShortLabeled(MAX_XMIT_FRAG, decodeString(""), decodeString(""));
    
    out.writeShortLabeled(MAX_RECV_FRAG, decodeString(""), decodeString(""));
    out.writeLowWord(this.assocGroup, decodeString(""), decodeString(""));
    
    out.beginGroup(decodeString(""));
    // The context list is a count of 1, a reserved byte and a reserved short, the layout readBody
    // expects.
    out.writeByteLabeled(1, decodeString(""), decodeString(""));
    out.writeByteLabeled(0, decodeString(""), decodeString(""));
    out.writeShortLabeled(0, decodeString(""), decodeString(""));
    

    out.beginGroup(decodeString(""));
    out.writeShortLabeled(this.contextId, decodeString(""), decodeString(""));
    // A transfer count of 1 is the only value readBody accepts.
    out.writeByteLabeled(1, decodeString(""), decodeString(""));
    out.writeByteLabeled(0, decodeString(""), decodeString(""));
    

    out.beginGroup(decodeString(""));
    out.writeUuid(this.interfaceId, decodeString(""));
    out.writeLowWord(this.interfaceVersion, decodeString(""), decodeString(""));
    
    out.beginGroup(decodeString(""));
    out.writeUuid(NDR_TRANSFER_SYNTAX, decodeString(""));
    out.writeLowWord(2L, decodeString(""), decodeString(""));
    
    out.endGroup();
    out.endGroup();
    out.endGroup();
    out.endGroup();
    

    // The trailer is skipped both for a null auth and for NullAuth, which leaves authLength at its
    // prior value.
    if ((this.auth != null) && (!(this.auth instanceof NullAuth)))
    {
      out.beginGroup(decodeString(""));
      out.writeByteLabeled(AUTH_TYPE, decodeString(""), decodeString(""));
      out.writeByteLabeled(AUTH_LEVEL, decodeString(""), decodeString(""));
      out.writeByteLabeled(0, decodeString(""), decodeString(""));
      out.writeByteLabeled(0, decodeString(""), decodeString(""));
      
      out.writeLowWord(this.authContextId, decodeString(""), decodeString(""));
      
      writeAuth(out);
      
      out.endGroup();
    }
  }
  
  void writeAuth(NDRWriter out) throws IOException
  {
    int start = out.getPosition();
    // authLength is the span the Auth wrote, measured from the writer position before and after
    // the call.
    this.auth.write(out);
    this.authLength = (out.getPosition() - start);
  }
  
  // XOR-decodes an embedded string with a repeating five-value key
  private static String decodeString(String s)
  {
    char[] chars = s.toCharArray();
    int length = chars.length;
    for (int i = 0; i < length; i++) {
      int key;
      switch (i % 5) {
      case 0:
        key = 122;
        break;
      case 1:
        key = 70;
        break;
      case 2:
        key = 14;
        break;
      case 3:
        key = 4;
        break;
      default:
        key = 43;
        break;
      }
      // The key cycles by position mod 5, so index 6 uses 70.
      chars[i] = ((char)(chars[i] ^ key));
    }
    return new String(chars);
  }
}
