package localserver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*
 * Stand-in for a push server (the domains of ThreadTPNS.mDonameArray; TPNSManager.URL): /tpns?cmd=...
 * client (udid, token) registers a phone; mapping / rm_mapping (udid, uid, interval) add or remove a camera
 * of that phone; mapsync (udid, map = Base64 of [{"uid":...}]) replaces its cameras. It remembers each
 * udid's mappings (uid -> interval in seconds).
 */
public class PushServer extends LocalServer {

	private final Map<String, String> tokens = new HashMap<>();
	private final Map<String, Map<String, Integer>> mappings = new HashMap<>();

	public PushServer(int port) throws IOException {
		super(port);
	}

	/** The cameras mapped for udid, each with its push interval. */
	public synchronized Map<String, Integer> mappings(String udid) {
		return new LinkedHashMap<>(mappings.getOrDefault(udid, new LinkedHashMap<>()));
	}

	public synchronized String token(String udid) {
		return tokens.get(udid);
	}

	@Override
	protected synchronized String handle(String path, Map<String, String> params) {
		String udid = params.get("udid");
		if (!path.equals("/tpns") || udid == null)
			return null;
		Map<String, Integer> phone = mappings.computeIfAbsent(udid, k -> new LinkedHashMap<>());
		String cmd = String.valueOf(params.get("cmd"));
		String uid = params.get("uid");
		switch (cmd) {
		case "client":
			tokens.put(udid, params.get("token"));
			return "ok";
		case "mapping":
			if (uid == null)
				return null;
			phone.put(uid, Integer.valueOf(params.getOrDefault("interval", "0")));
			return "ok";
		case "rm_mapping":
			if (uid == null)
				return null;
			phone.remove(uid);
			return "ok";
		case "mapsync":
			phone.clear();
			String map = new String(Base64.getDecoder().decode(params.getOrDefault("map", "")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("\"uid\"\\s*:\\s*\"([^\"]*)\"").matcher(map);
			while (m.find())
				phone.put(m.group(1), Integer.valueOf(params.getOrDefault("interval", "0")));
			return "ok";
		default:
			return null;
		}
	}
}
