/*
 * Plain holder that pairs one camera channel with a monitor slot. MultiViewFragment stores these
 * and frees a slot when both UUID and UID match, ignoring case.
 */
package com.tutk.P2PCam264.DELUX;

/** One camera channel placed on a monitor of the multi view (MonitorIndex = the slot in its page). */
public class Channel_to_Monitor_Info {
	public String UUID;
	public String NickName;
	public String UID;
	public int ChannelIndex;
	public String ChannelName;
	public int MonitorIndex;

	public Channel_to_Monitor_Info(String uuid, String nickName, String uid, int channelIndex, String channelName, int monitorIndex) {
		UUID = uuid;
		NickName = nickName;
		UID = uid;
		ChannelIndex = channelIndex;
		ChannelName = channelName;
		MonitorIndex = monitorIndex;
	}
}
