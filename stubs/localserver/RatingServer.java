package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/*
 * Stand-in for the rating server: /rating/check_if_rating_enabled.php answers "1" while its own setting
 * (enabled) is on, else "0"; /rating/user_decision.php records the user's button (rate_now,
 * ask_another_time, do_not_ask_again).
 */
public class RatingServer extends LocalServer {

	private final boolean enabled;
	private final List<String> decisions = new ArrayList<>();

	public RatingServer(int port, boolean enabled) throws IOException {
		super(port);
		this.enabled = enabled;
	}

	public synchronized List<String> decisions() {
		return new ArrayList<>(decisions);
	}

	@Override
	protected synchronized String handle(String path, Map<String, String> params) {
		if (path.equals("/rating/check_if_rating_enabled.php"))
			return enabled ? "1" : "0";
		if (path.equals("/rating/user_decision.php") && params.containsKey("button")) {
			decisions.add(params.get("button"));
			return "ok";
		}
		return null;
	}
}
