package bias.app.log;

/**
 * Receives the events of a log query one at a time, in time order.
 */
public interface ApplogEventReceiver {
	/**
	 * An exception thrown here stops the query and reaches the caller; the connection is still
	 * released.
	 */
	public void receive(ApplicationEvent event) throws Exception;
}
