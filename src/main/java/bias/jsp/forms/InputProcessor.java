package bias.jsp.forms;

import java.util.HashMap;
import java.util.Map;

/**
 * The web flow service of an application: the actions that requests name by their id.
 */
public class InputProcessor {
	/**
	 * Only touched under this object's lock, so threads can register and look up actions at once.
	 */
	private final Map<String, BIASAction> actions = new HashMap<String, BIASAction>();

	public InputProcessor() {
	}

	/**
	 * Registers the action under the id; an action of that id is replaced.
	 */
	public synchronized void putAction(String id, BIASAction action) {
		actions.put(id, action);
	}

	/**
	 * The action of that id, or null.
	 */
	public synchronized BIASAction getBIASAction(String id) {
		return actions.get(id);
	}
}
