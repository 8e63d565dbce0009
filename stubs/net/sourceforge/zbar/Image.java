// Replacement for ZBar's Image: a Y800 (8-bit luminance first) frame and the crop rectangle to scan.
package net.sourceforge.zbar;

public class Image {
	final int width;
	final int height;
	byte[] data;
	int cropX, cropY, cropWidth, cropHeight;

	// the format is taken to be Y800: the frame starts with width*height luminance bytes (as NV21 does)
	public Image(int width, int height, String format) {
		this.width = width;
		this.height = height;
		setCrop(0, 0, width, height);
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setCrop(int x, int y, int w, int h) {
		cropX = x;
		cropY = y;
		cropWidth = w;
		cropHeight = h;
	}
}
