/*
 * Title, description and icon that a component exposes for documentation, with isDocumented
 * defaulting to true.
 */
package owg.bastardgui;

public interface HDocumented {
    
    
    default public boolean isDocumented () {
        return true;
    }
    
    
    public abstract String getTitle ();
    
    
    public abstract String getDescription ();
    
    
    public abstract HIcon getIcon ();
}
