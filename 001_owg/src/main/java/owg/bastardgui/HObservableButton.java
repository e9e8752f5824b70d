/*
 * A button whose activation notifies every listener in its public list. It always reports the
 * action as handled. The constructors only forward to HButton.
 */
package owg.bastardgui;

import owg.util.observables.NotificationListenerList;

public class HObservableButton extends HButton {
    public NotificationListenerList listeners = new NotificationListenerList(this);
    
    public HObservableButton(HRoot root, HIcon icon, int hInsets, int vInsets) {
        super(root, icon, hInsets, vInsets);
    }

    public HObservableButton(HRoot root, String prototypeText, int hInsets, int vInsets) {
        super(root, prototypeText, hInsets, vInsets);
    }

    public HObservableButton(HRoot root, String prototypeText) {
        super(root, prototypeText);
    }

    public HObservableButton(HRoot root, HIcon icon, String prototypeText, int gap, int hInsets, int vInsets) {
        super(root, icon, prototypeText, gap, hInsets, vInsets);
    }

    public HObservableButton(HRoot root, HIcon icon, HFont font, String prototypeText, int gap, int hInsets, int vInsets) {
        super(root, icon, font, prototypeText, gap, hInsets, vInsets);
    }

    @Override
    protected boolean fire() {
        // Returning true tells the caller the press was consumed, even when the list has no
        // listeners.
        listeners.fireNotifications();
        return true;
    }

}
