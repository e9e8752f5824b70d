/*
 * Declares plugins that supply image formats, with a comparator that orders them by
 * getImageFormatOrder and breaks ties by plugin ID, so plugins with equal order still sort
 * consistently.
 */
package owg.y4.imageformats;

import java.util.Comparator;

import owg.y4.plugins.Plugin;

public interface ImageFormatPlugin extends Plugin
{
	public ImageFormat[] getImageFormats();
	public double getImageFormatOrder();
	
	public static final Comparator<ImageFormatPlugin> COMPARATOR = new Comparator<ImageFormatPlugin>() {
		@Override
		public int compare(ImageFormatPlugin o1, ImageFormatPlugin o2) {
			if(o1==o2) return 0;
			
			int cmp = Double.compare(o1.getImageFormatOrder(), o2.getImageFormatOrder());
			if(cmp!=0) return cmp;
			else return Long.compare(o1.getID(), o2.getID());
		}
	};
}
