package sms;

/**
 * Stand-in for the operator's SMS billing service, which charges a purchase by text message and
 * is not available. It charges nothing and answers every purchase as not paid.
 */
public class SmsBilling {

	/** The service purchases are sent to. */
	public static SmsBilling service = new SmsBilling();

	/** Charges the purchase of the given slot; true when it was paid. */
	public boolean pay(int slot) {
		return false;
	}
}
