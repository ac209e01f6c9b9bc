/*
 * Keeps the monitor mapping in static collections indexed by monitor number, so all callers share
 * one layout for as long as the process runs. ChangeMultiMonitor grows the list with nulls as
 * needed, removeFromMultiView frees the matching slots, and getMonitorList reports the occupied
 * slots page by page.
 */
package com.tutk.P2PCam264.DELUX;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * The multi view's monitors, four to a page: which camera channel each monitor shows, the monitors
 * marked new, and whether the delete layout shows.
 */
public class MultiViewFragment {
	private static final int MONITORS_PER_PAGE = 4;

	private static final ArrayList<Channel_to_Monitor_Info> monitors = new ArrayList<>();
	private static final HashSet<Integer> newIcons = new HashSet<>();
	static boolean deleteLayoutShown = false;

	public static void showDeleteLayout() {
		deleteLayoutShown = true;
	}

	public static void hideDeleteLayout() {
		deleteLayoutShown = false;
	}

	/** Puts the channel on the monitor; a new mapping gets the new icon. */
	public static boolean ChangeMultiMonitor(Channel_to_Monitor_Info info, int monitorIndex, boolean isNewMapping) {
		// Pads with nulls so any index can be set; for example, with size 2 and index 5, four
		// nulls (indices 2 to 5) are added before the set.
		while (monitors.size() <= monitorIndex) {
			monitors.add(null);
		}
		monitors.set(monitorIndex, info);
		if (isNewMapping) {
			newIcons.add(monitorIndex);
		}
		// Always true; a negative index throws from set before this line is reached.
		return true;
	}

	public static void removeFromMultiView(String UUID, String UID) {
		for (int i = 0; i < monitors.size(); i++) {
			Channel_to_Monitor_Info info = monitors.get(i);
			// UUID and UID must both match, ignoring case, and every matching slot is freed. The
			// list keeps its length, so other monitors keep their indices.
			if (info != null && info.UUID.equalsIgnoreCase(UUID) && info.UID.equalsIgnoreCase(UID)) {
				monitors.set(i, null);
				newIcons.remove(i);
			}
		}
	}

	/** The monitors up to the end of monitorIndex's page: each one's index, or -1 where it is free. */
	public static ArrayList<Integer> getMonitorList(int monitorIndex) {
		ArrayList<Integer> list = new ArrayList<>();
		// For example, index 5 is on page 1, so end is 8 and monitors 0 to 7 are listed; indices
		// beyond the stored list count as free.
		int end = (monitorIndex / MONITORS_PER_PAGE + 1) * MONITORS_PER_PAGE;
		for (int i = 0; i < end; i++) {
			list.add(i < monitors.size() && monitors.get(i) != null ? i : -1);
		}
		return list;
	}

	/** -1 clears every new icon. */
	public static void ClearNewIcon(int monitorIndex) {
		if (monitorIndex == -1) {
			newIcons.clear();
		} else {
			newIcons.remove(monitorIndex);
		}
	}
}
