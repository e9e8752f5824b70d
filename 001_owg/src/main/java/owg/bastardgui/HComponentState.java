/*
 * Bit flags that HComponent.getStateBits combines to describe how a component should be drawn;
 * each constant has its own bit, so any combination can be tested with a bitwise AND.
 */
package owg.bastardgui;

public class HComponentState {
    //region === STATE ===============================================================================================
    
    public static final int HOVER = 1 << 0;
    public static final int SELECTED = 1 << 1;
    public static final int PRESSED = 1 << 2;
    public static final int DRAG_SOURCE = 1 << 3;
    public static final int DISABLED = 1 << 4;
    
    //endregion <===== === STATE =====================================================================================
}
