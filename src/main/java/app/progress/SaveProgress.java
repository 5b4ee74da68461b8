package app.progress;

import app.game.Game;
import sms.SmsBilling;

/**
 * Purchases through the SMS billing service and their record. startUpdate sends the purchase
 * and, on its own thread, answers Game with applyMenuChoice when paid or closeMenu when not.
 */
public class SaveProgress implements Runnable {

	/** Record that keeps the count of paid purchases across runs. */
	private static final String RECORD = "PAID";

	/** [16] counts the paid purchases, 2 yuan each; from 5 on every purchase is free. */
	public int[] records = new int[17];
	/** The purchase being processed (Game's applyMenuChoice gives what it promises). */
	public int slot;
	/** True while a purchase is in flight; Game drops keys until the answer clears it. */
	public volatile boolean ready;
	/** Slot of the last purchase that went through, -1 when the last one was refused. */
	public int action = -1;

	public SaveProgress() {
		byte[] data = GameUtils.accessRecord(true, null, RECORD);
		if (data != null) {
			records[16] = data[0];
		}
	}

	/** Sends the purchase of the slot; Game sets ready just after this returns. */
	public void startUpdate(int slot) {
		this.slot = slot;
		action = -1;
		new Thread(this).start();
	}

	public void run() {
		// Answer only once Game has set ready, so that the answer is what clears it.
		while (!ready) {
			Thread.yield();
		}
		if (records[16] < 5) {
			if (!SmsBilling.service.pay(slot)) {
				Game.instance.closeMenu();
				return;
			}
			records[16]++;
			GameUtils.accessRecord(false, new byte[] {(byte) records[16]}, RECORD);
		}
		action = slot;
		Game.instance.applyMenuChoice();
	}

	/** True when a paid revive is still owed; every paid purchase is given at once, so never. */
	public boolean isPending() {
		return false;
	}
}
