package shop;

/**
 * An order of the shop.
 *
 * @ex.service name="Order" kind="remote" async="true" listener="java.lang.Runnable"
 * @ex.audit.log level="debug"
 */
public class Order {

	/** @ex.value key="order.total" */
	private int total;

	/**
	 * Places the order.
	 *
	 * @ex.op id="place"
	 */
	public void place() {
	}

	/** @ex.op id="cancel" */
	public void cancel() {
	}
}
