/*
 * Auto-loaded plugin offering ImageIO-backed PNG, BMP and JPEG formats at order 1. PNG keeps
 * alpha, BMP and JPEG are written without it, and JPEG also accepts "jpg".
 */
package owg.y4.imageformats;

import owg.y4.plugins.AutoLoad;
import owg.y4.plugins.PluginImpl;

@AutoLoad
public class ImageIOFormats extends PluginImpl implements ImageFormatPlugin
{
	public final ImageIOFormat PNG = new ImageIOFormat("png");
	public final ImageIOFormat BMP = new ImageIOFormat(false, "bmp");
	public final ImageIOFormat JPEG = new ImageIOFormat(false, "jpeg", "jpg");
	
	public final ImageIOFormat[] FORMATS = {PNG, BMP, JPEG};

	@Override
	public double getImageFormatOrder() {
		return 1;
	}

	@Override
	public ImageFormat[] getImageFormats() {
		return FORMATS;
	}
	
}
