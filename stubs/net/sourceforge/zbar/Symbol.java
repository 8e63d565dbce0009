// Replacement for ZBar's Symbol: one decoded barcode.
package net.sourceforge.zbar;

public class Symbol {
	public static final int CODE39 = 39;

	private final String data;

	Symbol(String data) {
		this.data = data;
	}

	public String getData() {
		return data;
	}
}
