package shop;

/**
 * @ex.service name="Customer"
 */
public class Customer {

	/** @ex.op id="rename" */
	public void rename(String name) {
	}
}
