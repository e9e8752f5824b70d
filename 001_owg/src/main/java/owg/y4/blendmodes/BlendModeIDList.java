/*
 * An ArrayList of blend mode IDs whose static block registers a list serializer, writing each ID
 * as its classname.idname string and parsing it back with a DefaultParser.
 */
package owg.y4.blendmodes;

import java.util.ArrayList;
import java.util.Collection;

import owg.shallowserializer.DefaultParser;
import owg.y4.plugins.ShallowSerializerUtil;

public class BlendModeIDList extends ArrayList<BlendModeID>
{
	static
	{
		ShallowSerializerUtil.registerListSerializer(BlendModeIDList.class, BlendModeID.class, bm->bm.toString(), new DefaultParser<BlendModeID>(BlendModeID.class));
	}
	
	public BlendModeIDList()
	{
	}
	
	public BlendModeIDList(Collection<? extends BlendModeID> elements)
	{
		super(elements);
	}
}
