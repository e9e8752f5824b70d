/*
 * Concrete grid that makes the base class's add and remove methods public; add(child) appends
 * after the existing cells.
 */
package owg.bastardgui;

public class HExpandingGrid extends HExpandingGridBase {

    public HExpandingGrid(HRoot root, int minGridWidth, int maxGridWidth, int minimumGridHeight, int cellWidth, int cellHeight) {
        super(root, minGridWidth, maxGridWidth, minimumGridHeight, cellWidth, cellHeight);
    }

    public void add(HComponent child) {
        add(child, -1);
    }
    
    @Override public void add(HComponent child, int index) {super.add(child, index);}
    @Override public void remove(HComponent child) {super.remove(child);}
    @Override public void remove(int index) {super.remove(index);}

}
