/*
 * Plugin contract for per-step updates, exposing an update order and an updateTrigger flag.
 */
package owg.y4.plugins;

import java.util.Comparator;

public interface UpdatePlugin extends Plugin {
	
public static final Comparator<UpdatePlugin> COMPARATOR=new Comparator<UpdatePlugin>() {
	@Override public int compare(UpdatePlugin e0,UpdatePlugin e1) {
		if (e0==e1) return 0;
		int cmp;
		cmp=Double.compare(e0.getUpdateOrder(),e1.getUpdateOrder());
		if (cmp!=0) return cmp;
		// IDs break ties, so plugins with the same order stay distinct in a TreeSet.
		return Long.compare(e0.getID(),e1.getID());
	}
};

double getUpdateOrder();

boolean updateTrigger();

}
