/*
 * Drop-down button whose options are all constants of an enum, with the option index equal to each
 * constant's ordinal. Subclasses supply the current constant through getValue and store a new one
 * through setValue. The enum type is found from the runtime class of getValue.
 */
package owg.y4.gui.bastard;

import owg.bastardgui.HFont;
import owg.bastardgui.HIcon;

public abstract class HEnumButton<E extends Enum<E>> extends HDropDownButton {
	
	
	/**
	 * Filled in while this class's constructor runs, so getValue must already return a non-null
	 * constant then, before any subclass field is assigned.
	 */
	protected final E[] values = getValues();

    public HEnumButton(BastardGUI gui, String prototypeText) {
        this(gui, prototypeText, 6, 4);
    }

    public HEnumButton(BastardGUI gui, String prototypeText, int hInsets, int vInsets) {
        this(gui, null, prototypeText, 0, hInsets, vInsets);
    }

    public HEnumButton(BastardGUI gui, HIcon prototypeIcon, String prototypeText, int gap, int hInsets, int vInsets) {
        this(gui, prototypeIcon, gui.root.skin.font("BUTTON"), prototypeText, gap, hInsets, vInsets);
	}

    public HEnumButton(BastardGUI gui, HIcon prototypeIcon, HFont font, String prototypeText, int gap, int hInsets, int vInsets) {
        super(gui, prototypeIcon, font, prototypeText, gap, hInsets, vInsets);
    }

	protected E[] getValues() {
		Class<E> type = getEnumType();
		Enum[] tmp = type.getEnumConstants();
		assert tmp != null;
		return (E[]) tmp;
	}
	
	protected Class<E> getEnumType() {
		return getEnumType(getValue().getClass());
	}
	

	/**
	 * A constant that has its own class body is an anonymous subclass that is not itself an enum,
	 * so the method climbs superclasses until it reaches the declaring enum type.
	 */
	protected static <E extends Enum<E>> Class<E> getEnumType(Class<? extends E> valueType) {
		if (valueType.isEnum()) {
			return (Class<E>) valueType;
		} else {
			return getEnumType((Class<? extends E>) valueType.getSuperclass());
		}
	}
	


	@Override
	protected void setSelectedIndex(int index) {
		setValue(values[index]);
	}
	
	protected abstract void setValue(E value);

	@Override
	protected int getSelectedIndex() {
		// getEnumConstants returns constants in declaration order, so the ordinal is also the
		// constant's position in values.
		return getValue().ordinal();
	}

	protected abstract E getValue();
	
	@Override
	protected int getUpperBound() {
		return values.length;
	}

	@Override
	protected String getText(int index) {
		return values[index].toString();
	}

}
