package shop;

/**
 * The kind "global" is not one of local and remote: the build reports it.
 *
 * @ex.service name="Invoice" kind="global"
 */
public class Invoice {
}
