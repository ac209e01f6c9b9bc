/*
 * Plain mutable holder of a UID and its mapping flag, both filled by the constructor.
 */
package com.tutk.P2PCam264.DELUX;

/** A camera whose push mapping the home screen asked for. */
public class MAPPING_ByUID {
	public String mUID;
	public boolean mMapping;

	public MAPPING_ByUID(String uid, boolean mapping) {
		mUID = uid;
		mMapping = mapping;
	}
}
