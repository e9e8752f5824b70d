/*
 * Plugin contract for per-frame update, render and reshape calls, ordered by a numeric key.
 */
package owg.y4.plugins;

import java.util.Comparator;

public interface GLEventListenerPlugin extends Plugin {
	
public static final Comparator<GLEventListenerPlugin> COMPARATOR=new Comparator<GLEventListenerPlugin>() {
	@Override public int compare(GLEventListenerPlugin e0,GLEventListenerPlugin e1) {
		if (e0==e1) return 0;
		int cmp;
		cmp=Double.compare(e0.getGLEventListenerOrder(),e1.getGLEventListenerOrder());
		if (cmp!=0) return cmp;
		// Equal orders fall back to plugin IDs, so distinct plugins never compare equal in a
		// TreeSet.
		return Long.compare(e0.getID(),e1.getID());
	}
};

double getGLEventListenerOrder();

void update();
void render();
void reshape(int w,int h);


}
