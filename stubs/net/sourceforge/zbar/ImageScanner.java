// Replacement for ZBar's ImageScanner: decodes the image's crop band with zxing, for the enabled symbologies (Code 39 here).
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.oned.Code39Reader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageScanner {
	private boolean code39 = true;
	private List<Symbol> results = new ArrayList<>();

	// symbol 0 means every symbology; zxing picks its own scan lines, so the densities are not used
	public void setConfig(int symbol, int config, int value) {
		if (config == Config.ENABLE && (symbol == 0 || symbol == Symbol.CODE39))
			code39 = value != 0;
	}

	public int scanImage(Image image) {
		results = new ArrayList<>();
		// Only Code 39 is ever decoded, and enabling any other symbology changes nothing, unlike
		// ZBar.
		if (code39 && image.data != null) {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(image.data, image.width, image.height,
				image.cropX, image.cropY, image.cropWidth, image.cropHeight, false);
			try {
				String text = new Code39Reader().decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)),
					Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
				results.add(new Symbol(text));
			} catch (ReaderException e) {
				// nothing found in this frame
			}
		}
		// At most one symbol is found per frame, where ZBar can report several.
		return results.size();
	}

	public SymbolSet getResults() {
		return new SymbolSet(results);
	}
}
