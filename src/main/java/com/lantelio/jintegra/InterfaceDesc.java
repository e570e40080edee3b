/*
 * Registers interface descriptions by IID in a static table; register joins each member to a
 * method of the Java type, and find maps a vtable index to a member using the offset implied by
 * typeKind.
 */
package com.lantelio.jintegra;

import java.io.IOException;
import java.util.Hashtable;

/**
 * Describes a COM interface: its IID, the Java type that implements it and
 * its members in vtable order. The descriptions registered here are what the
 * marshaller and the proxies look members up in.
 */
public class InterfaceDesc
{
	/**
	 * Maps IID Uuid to InterfaceDesc; forIid and find read from it.
	 */
	static Hashtable descriptors = new Hashtable();

	Uuid id;
	Class targetClass;
	InterfaceDesc baseInterface;
	int typeKind;				// 7: derived from IDispatch, members start at vtable index 7
	MemberDesc[] memberDescs;

	// IEnumVARIANT ([MS-OAUT] 3.3.4), served by EnumerationWrapper and called by VariantEnumeration
	static
	{
		Param rgVar = new Param("rgVar", 12, Param.OUT, 8, null, Object.class);
		// Index 2 is pCeltFetched in the parameter list below, so the number of rgVar elements
		// sent comes from it.
		rgVar.arraySizeParamIndex = 2;	// length_is(*pCeltFetched)
		InterfaceDesc enumVariant = new InterfaceDesc(InterfaceIds.IID_IENUM_VARIANT, EnumerationWrapper.class, null, 3,
			new MemberDesc[] {
				new MemberDesc("Next", new Class[] {Integer.TYPE, Object[].class, int[].class},
					new Param[] {
						new Param("celt", 19, Param.IN, 8, null, null),
						rgVar,
						new Param("pCeltFetched", 19, Param.OUT, 8, null, null),
						new Param("", 24, 8, 0xCDCDCDCD, null, null)}),
				new MemberDesc("Skip", new Class[] {Integer.TYPE},
					new Param[] {
						new Param("celt", 19, Param.IN, 8, null, null),
						new Param("", 24, 8, 0xCDCDCDCD, null, null)}),
				new MemberDesc("Reset", new Class[] {},
					new Param[] {new Param("", 24, 8, 0xCDCDCDCD, null, null)}),
				new MemberDesc("Clone", new Class[] {Object[].class},
					new Param[] {
						new Param("ppEnum", 13, Param.OUT, 3, InterfaceIds.IID_IENUM_VARIANT, null),
						new Param("", 24, 8, 0xCDCDCDCD, null, null)})});
		// The description must be in the table before register, which looks it up by IID.
		descriptors.put(enumVariant.id, enumVariant);
		register(enumVariant.id);
	}

	public InterfaceDesc(Uuid id, Class targetClass, InterfaceDesc baseInterface, int typeKind, MemberDesc[] memberDescs)
	{
		this.id = id;
		this.targetClass = targetClass;
		this.baseInterface = baseInterface;
		this.typeKind = typeKind;
		this.memberDescs = memberDescs;
	}

	/**
	 * Joins the members of the interface described under iid to the methods
	 * of its Java type.
	 */
	static void register(Uuid iid)
	{
		InterfaceDesc desc = forIid(iid);
		// Descriptions without members or Java type are skipped, and so are unknown IIDs.
		if (desc == null || desc.memberDescs == null || desc.targetClass == null)
			return;
		for (int i = 0; i < desc.memberDescs.length; i++)
		{
			MemberDesc member = desc.memberDescs[i];
			try
			{
				// A member that does not resolve is logged and skipped, so one bad member does not
				// stop the rest from being joined.
				member.resolve(desc.targetClass, (member.flags & 4) != 0); // DISPATCH_PROPERTYPUT
			}
			catch (Exception e)
			{
				Log.logInfo(ErrorMessages.translate(ErrorMessages.IDISPATCH_INVOKE_MEMBER_NOT_FOUND, member));
			}
		}
	}

	static InterfaceDesc forIid(Uuid iid)
	{
		return iid == null ? null : (InterfaceDesc)descriptors.get(iid);
	}

	/** The member at a vtable index of the interface described under iid. */
	static MemberDesc find(Uuid iid, int vtblIndex)
		throws AutomationException
	{
		InterfaceDesc desc = forIid(iid);
		MemberDesc member = desc == null ? null : desc.memberAt(vtblIndex);
		if (member == null)
			throw new AutomationException(0x80020003L); // DISP_E_MEMBERNOTFOUND
		return member;
	}

	/** The member at a vtable index, after IUnknown's 3 or IDispatch's 7 methods. */
	MemberDesc memberAt(int vtblIndex)
	{
		// Example: the IEnumVARIANT description has typeKind 3, so vtable index 3 is Next and 6 is
		// Clone; indexes 0 to 2, or 7 and above, give null.
		int first = typeKind == 7 ? 7 : 3;
		if (memberDescs == null || vtblIndex < first || vtblIndex - first >= memberDescs.length)
			return null;
		return memberDescs[vtblIndex - first];
	}

	/** A proxy of a remote object's interface. */
	static Object createProxy(StdObjRef objRef, Uuid iid)
		throws IOException
	{
		// The IID goes through its string form because the Dispatch constructor takes a string and
		// parses it back to a Uuid.
		return new Dispatch(objRef, iid == null ? null : iid.toString());
	}
}
