// Replacement for ZBar's SymbolSet: the symbols of the last scan.
package net.sourceforge.zbar;

import java.util.Iterator;
import java.util.List;

public class SymbolSet implements Iterable<Symbol> {
	private final List<Symbol> symbols;

	SymbolSet(List<Symbol> symbols) {
		this.symbols = symbols;
	}

	@Override
	public Iterator<Symbol> iterator() {
		return symbols.iterator();
	}
}
