/*
 * Numeric editor laid out as a 3-by-2 grid: spin-up and spin-down buttons stacked in column 0, an
 * HNumberField across both rows of column 1, and an optional drag handle in column 2. Every part
 * reads and writes through the abstract getValue and setValue, and reports enablement and
 * documentation from the editor. Spin buttons, keyboard navigation and the field call editDone
 * after each change, while the drag handle updates the value continuously and calls editDone only
 * on release.
 */
package owg.y4.gui.bastard;

import java.awt.Dimension;
import java.awt.Point;
import java.text.DecimalFormat;

import owg.bastardgui.HButton;
import owg.bastardgui.HDocumented;
import owg.bastardgui.HGraphics;
import owg.bastardgui.HIcon;
import owg.bastardgui.HPressableComponent;
import owg.bastardgui.HRoot;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.PointerButton;
import owg.y4.gui.workspace.Workspace;
import owg.y4.menu.StandardAction;

public abstract class HNumberEditor extends HSizedGrid implements HDocumented {
	
	/**
	 * Drag area that changes the value by pointer movement or by navigate up and down actions.
	 */
	public class DragHandle extends HPressableStdActionComponent implements HDocumented {
		public DragHandle() {
			super(HNumberEditor.this.root);
		}
		
		@Override
		public boolean isEnabled() {
			return HNumberEditor.this.isEnabled();
		}
		
		HIcon icon = skin().icon("dragon");
		@Override
		public void paint(HGraphics g) {
			int bits = getStateBits();
			// Draws the box as pressed while this handle holds the primary pointer button, even
			// when the pointer has left it.
			if (root.pressedC.get(PointerButton.PRIMARY_BUTTON) == this) {
				bits |= 1;
			}
			g.setBlendMode(selectableFGAlpha());
			skin().drawBox(this, g, 0, 0, bounds.width, bounds.height, null, null, bits);
			icon.paintIcon(null, g, (bounds.width - icon.getIconWidth()) / 2, (bounds.height - icon.getIconHeight()) / 2);
			g.setBlendMode(1);
		}

        @Override
        protected boolean isSelectableImpl() {
            return true;
        }

		/**
		 * Only navigate up and down are handled; for them it returns null when enabled and a
		 * message when disabled, and other actions get defaultMessage back unchanged.
		 */
		@Override
		public String testEnablement(StandardAction action, String defaultMessage) {
			if (action != StandardAction.NAVIGATE_UP && action != StandardAction.NAVIGATE_DOWN) {
				return defaultMessage;
			} else if (isEnabled()) {
				return null;
			} else {
				return "The selected number editor is disabled";
			}
		}


		@Override
		public boolean handle(StandardAction action) {
			if (isEnabled()) {
				if (action == StandardAction.NAVIGATE_UP) {
					double oldValue = HNumberEditor.this.getValue();
					HNumberEditor.this.setValue(oldValue - yIncrement);
					HNumberEditor.this.editDone();
					return true;
				} else if (action == StandardAction.NAVIGATE_DOWN) {
					double oldValue = HNumberEditor.this.getValue();
					HNumberEditor.this.setValue(oldValue + yIncrement);
					HNumberEditor.this.editDone();
					return true;
				}
			}
			return false;
		}

		/**
		 * Pointer position and value captured on press; each drag step is measured from these
		 * rather than from the previous step.
		 */
		protected Point dragMouse = null;
		protected double dragRef = 0;
		
		public int refDist() {
            return skin().scale(5);
		}

		@Override
		public boolean press(PointerButton button, Point p) {
			if (button == PointerButton.PRIMARY_BUTTON && isEnabled()) {
				dragMouse = new Point(p);
				dragRef = HNumberEditor.this.getValue();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean drag(PointerButton button, Point p) {
			if (button == PointerButton.PRIMARY_BUTTON && isEnabled()) {
				// Horizontal and vertical movement add together and are scaled by refDist: with
				// increment 1 and refDist 5, dragging right 10 and up 5 gives (1 * 10 + -1 * -5) /
				// 5 = +3.
				HNumberEditor.this.setValue(dragRef + (xIncrement * (p.x - dragMouse.x) + yIncrement * (p.y - dragMouse.y)) / refDist());
				return true;
			} else {
				return false;
			}
		}

		@Override
		public boolean release(PointerButton button, boolean hover) {
			if (button == PointerButton.PRIMARY_BUTTON && isEnabled()) {
				dragMouse = null;
				dragRef = 0;
				// The value is already set during the drag, so release only clears the anchor and
				// reports the finished edit.
				HNumberEditor.this.editDone();
				return true;
			} else {
				return false;
			}
		}
		
		@Override
		public Dimension getPreferredSize() {
			return new Dimension(icon.getIconWidth() + 6, icon.getIconHeight() + 2);  // TODO set dynamically instead of 6?
		}

		@Override
		public boolean isDocumented() {
			return HNumberEditor.this.isDocumented();
		}

		@Override
		public String getTitle() {
			return HNumberEditor.this.getTitle();
		}

		@Override
		public HIcon getIcon() {
			return HNumberEditor.this.getIcon();
		}

		@Override
		public String getDescription() {
			return HNumberEditor.this.getDescription();
		}
	}
	
	public final DecimalFormat format;
	public double xIncrement;
	public double yIncrement;
	public final HButton spinUp;
	public final HButton spinDown;
	public final HTextArea text;
	public final HPressableComponent dragHandle;
	public double value;
	
	private final Double defaultValue;
	
	public HNumberEditor(BastardGUI gui, double increment, String format) {
		this(gui, null, increment, format);
	}
	
	public HNumberEditor(BastardGUI gui, Double defaultValue, double increment, String format) {
		this(gui.root, gui.workspace, defaultValue, increment, format);
	}
	
	public HNumberEditor(HRoot root, Workspace workspace, double increment, String format) {
		this(root, workspace, null, increment, format);
	}
	
	public HNumberEditor(HRoot root, Workspace workspace, Double defaultValue, double increment, String format) {
        // The text field's column takes all extra width through xWeights[1].
        super(root, 3, 2);
        setInsets(0);
        xSpacing = 0;
        ySpacing = 0;
        xWeights[1] = 1;
        this.format = new DecimalFormat(format);
        this.defaultValue = defaultValue;
		xIncrement = increment;
		// Stored as a negative number because screen y grows downwards, so dragging up or using
		// spin-up or navigate up raises the value by increment.
		yIncrement = -increment;
        spinUp = new HButton(root, skin().icon("spinUp"), 6, 0) {  // todo set dynamically instead of 6?
            @Override
            public boolean isEnabled() {
                return HNumberEditor.this.isEnabled();
            }

            @Override
            protected boolean fire() {
                // Subtracting yIncrement adds increment; spinDown below does the opposite.
                HNumberEditor.this.setValue(HNumberEditor.this.getValue() - yIncrement);
                HNumberEditor.this.editDone();
                return true;
            }

			@Override
			public boolean isDocumented() {
				return HNumberEditor.this.isDocumented();
			}

			@Override
			public String getDescription() {
				return HNumberEditor.this.getDescription();
			}
		};
        add(spinUp, 0, 0, 1, 1);
        spinDown = new HButton(root, skin().icon("spinDown"), 6, 0) { //TODO set dynamically instead of 6?
            @Override
            public boolean isEnabled() {
                return HNumberEditor.this.isEnabled();
            }

            @Override
            protected boolean fire() {
                HNumberEditor.this.setValue(HNumberEditor.this.getValue() + yIncrement);
                HNumberEditor.this.editDone();
                return true;
            }

			@Override
			public boolean isDocumented() {
				return HNumberEditor.this.isDocumented();
			}

			@Override
			public String getDescription() {
				return HNumberEditor.this.getDescription();
			}
		};
        add(spinDown, 0, 1, 1, 1);
        // The field keeps no copy of the number; it passes every read, write and finished edit
        // straight to this editor.
        text = new HNumberField(root, workspace, format) {
            @Override
            protected Double getDefaultValue() {
                return HNumberEditor.this.getDefaultValue();
            }

            @Override
            public boolean isEnabled() {
                return HNumberEditor.this.isEnabled();
            }

            @Override
            public double getValue() {
                return HNumberEditor.this.getValue();
            }

            @Override
            public void setValue(double value) {
                HNumberEditor.this.setValue(value);
            }

            @Override
            protected void editDone() {
                HNumberEditor.this.editDone();
            }

			@Override
			public boolean isDocumented() {
				return HNumberEditor.this.isDocumented();
			}

			@Override
			public String getDescription() {
				return HNumberEditor.this.getDescription();
			}
		};
        add(text, 1, 0, 1, 2);
		// Subclasses override hasDragHandle to return false; dragHandle is then null, and column 2
		// stays empty.
		if (hasDragHandle()) {
			dragHandle = new DragHandle();
			add(dragHandle, 2, 0, 1, 2);
		} else {
			dragHandle = null;
		}
	}
	
	protected boolean hasDragHandle() {
		return true;
	}

        protected Double getDefaultValue() {
            return defaultValue;
        }

	public abstract double getValue();

	public abstract void setValue(double value);

	protected void editDone() {
	}

	@Override
	public boolean isDocumented() {
		// Documented exactly when getDescription returns non-null text.
		if (getDescription() != null) {
			return true;
		}
		return false;
	}

	@Override
	public String getTitle() {
		return null;
	}

	@Override
	public HIcon getIcon() {
		return null;
	}

	@Override
	public String getDescription() {
		return null;
	}
	
}
