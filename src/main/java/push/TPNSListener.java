/*
 * Callback for the outcome of each push-server command.
 */
package push;

/** Whether a push-server command succeeded; type is HttpClient.getTPNS's type (1 mapping, 2 rm_mapping...). */
public interface TPNSListener {
	void httpResponse(boolean isSucc, int type);
}
