/*
 * An ArrayList of Dimension that, when the class is initialized, registers a list serializer
 * writing each entry as width 'x' height and parsing it back.
 */
package owg.y4.misc;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;

import owg.shallowserializer.Parser;
import owg.y4.plugins.ShallowSerializerUtil;

public class DimensionList extends ArrayList<Dimension>{
	
	static{
		ShallowSerializerUtil.registerListSerializer(DimensionList.class, Dimension.class, obj -> {
			return new StringBuilder(String.valueOf(obj.width)).append('x').append(obj.height).toString();
		}, new Parser<Dimension>(){
			
			@Override
			public Dimension parse(Class<Dimension> type, String str, Dimension ref) throws IllegalArgumentException{
				// Splits at the first 'x' and trims both halves, so "640 x 480" gives 640 by 480;
				// a bad number throws NumberFormatException, itself an IllegalArgumentException.
				final int sep = str.indexOf('x');
				if(sep < 0)
					throw new IllegalArgumentException("Expected width 'x' height: " + str);
				return new Dimension(
						Integer.parseInt(str.substring(0, sep).trim()),
						Integer.parseInt(str.substring(sep + 1).trim()));
			}
			
		});
	}
	
	public DimensionList(){
		super();
	}
	
	public DimensionList(Collection<Dimension> contents){
		super(contents);
	}
	
}
