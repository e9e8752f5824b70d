/*
 * Builds a GUI widget bound by reflection to one field of a target object, choosing the widget
 * from the field's declared type: a number editor, a check button, a single-line text area, an
 * enum button, or a grid of X and Y number editors for Vec2D. Each widget overrides its getter and
 * setter so that it reads the field on every get and writes it on every set, holding no copy of
 * its own. After each successful write it calls postAction, which subclasses override to react to
 * edits. Field annotations tune steps, bounds, format, labels and prototype text. Reflection
 * failures are printed and replaced by 0, false, "" or null, while an unsupported type throws from
 * the constructor.
 */
package owg.y4.gui.bastard.form;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

import owg.bastardgui.HCheckButton;
import owg.bastardgui.HComponent;
import owg.bastardgui.HSizedGrid;
import owg.bastardgui.HText;
import owg.util.math.Clamp;
import owg.util.math.Vec2D;
import owg.y4.gui.bastard.BastardGUI;
import owg.y4.gui.bastard.HEnumButton;
import owg.y4.gui.bastard.HNumberEditor;
import owg.y4.gui.bastard.HTextArea;

public class FieldEditor {

	public final Object target;
	public final Field field;
	/**
	 * The built widget; for a Vec2D field this is the enclosing grid, not one editor.
	 */
	public final HComponent component;

	/**
	 * defaultValue is only read by the number and Vec2D branches, where it must be a Number or a
	 * Vec2D; the other branches ignore it.
	 */
	public FieldEditor(
		final BastardGUI gui,
		final Object target,
		final Field field,
		final Object defaultValue
	) {
		this.target = target;
		this.field = field;

		final Class<?> type = field.getType();

		final PrototypeText protoText = field.getAnnotation(PrototypeText.class);
		String prototypeText;
		if (protoText != null)
			prototypeText = protoText.value();
		else
			prototypeText = null;

		// Primitive classes are not assignable to Number, so they are listed one by one beside the
		// boxed and big types.
		if (
			Number.class.isAssignableFrom(type) ||
			type == Byte.TYPE || type == Short.TYPE || type == Integer.TYPE || type == Long.TYPE ||
			type == Float.TYPE || type == Double.TYPE
		) {
			String format;
			double increment;
			// Floating and BigDecimal fields step by 0.01 and show two decimals, while integral
			// fields step by 1 with the "#0000" pattern.
			if (
				type == Double.TYPE || type == Float.TYPE || type == Double.class ||
				type == Float.class || type == BigDecimal.class
			) {
				format = "#0.00";
				increment = 0.01d;
			} else {
				format = "#0000";
				increment = 1d;
			}

			// Overrides the step for either kind, so @Increment(5) on an int field steps by 5.
			final Increment incr = field.getAnnotation(Increment.class);
			if (incr != null)
				increment = incr.value();

			// With no Min or Max, the bounds are plus and minus Double.MAX_VALUE, so the clamp
			// leaves every finite value unchanged.
			double min; {
				final Min mi = field.getAnnotation(Min.class);
				if (mi != null)
					min = mi.value();
				else
					min = -Double.MAX_VALUE;
			}

			double max; {
				final Max ma = field.getAnnotation(Max.class);
				if (ma != null)
					max = ma.value();
				else
					max = +Double.MAX_VALUE;
			}

			component = new HNumberEditor(
				gui,
				defaultValue == null ? null : ((Number) defaultValue).doubleValue(),
				increment,
				format
			) {

				@Override
				public void setValue(double value) {
					try {
						// The clamp comes before the narrowing casts, which truncate toward zero,
						// so with @Max(100) an int field given 250.7 stores 100 and 2.9 stores 2;
						// with no Max, a byte field given 300 stores 44.
						value = Clamp.clamp(value, min, max);

						// Each cast yields a boxed value that suits both the primitive field,
						// which field.set unwraps, and the matching wrapper field.
						if (type == Byte.TYPE || type == Byte.class)
							field.set(target, (byte) value);
						else if (type == Short.TYPE || type == Short.class)
							field.set(target, (short) value);
						else if (type == Integer.TYPE || type == Integer.class)
							field.set(target, (int) value);
						else if (type == Long.TYPE || type == Long.class)
							field.set(target, (long) value);
						else if (type == Float.TYPE || type == Float.class)
							field.set(target, (float) value);
						else if (type == Double.TYPE || type == Double.class)
							field.set(target, value);
						else if (type == BigInteger.class)
							field.set(target, BigInteger.valueOf((long) value));
						else if (type == BigDecimal.class)
							field.set(target, BigDecimal.valueOf(value));
						else throw new IllegalArgumentException("Unsupported number type: " + type);

						// Reached only when the write did not throw, so a failed write never
						// triggers postAction.
						FieldEditor.this.postAction();
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				@Override
				public double getValue() {
					try {
						// Boxed fields can hold null, which reads as 0; primitive fields use
						// getDouble, which widens every integral and float type.
						if (Number.class.isAssignableFrom(type)) {
							final Number current = (Number) field.get(target);
							return current == null ? 0 : current.doubleValue();
						} else {
							return field.getDouble(target);
						}
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
						return 0;
					}
				}

			};
		} else if (type == Boolean.TYPE || type == Boolean.class) {
			String falseText; {
				final FalseText ft = field.getAnnotation(FalseText.class);
				if (ft != null)
					falseText = ft.value();
				else
					falseText = "No";
			}

			String trueText; {
				final TrueText tt = field.getAnnotation(TrueText.class);
				if (tt != null)
					trueText = tt.value();
				else
					trueText = "Yes";
			}

			// With no PrototypeText, the longer label is used and a tie goes to trueText, so the
			// default "Yes" and "No" give "Yes".
			if (prototypeText == null) {
				if (trueText.length() >= falseText.length())
					prototypeText = trueText;
				else
					prototypeText = falseText;
			}

			component = new HCheckButton(gui.root, prototypeText) {

				// The label tracks the field through isChecked, so an outside change to the field
				// shows on the next read.
				@Override public String getText() {
					return isChecked() ? trueText : falseText;
				}

				@Override
				public boolean setChecked(final boolean value) {
					try {
						field.set(target, value);
						FieldEditor.this.postAction();
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
					}

					return true;
				}

				@Override
				public boolean isChecked() {
					try {
						// A Boolean wrapper field holding null reads as unchecked.
						if (type == Boolean.class)
							return Boolean.TRUE.equals(field.get(target));
						else
							return field.getBoolean(target);
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
						return false;
					}
				}

			};
		} else if (type == String.class) {
			if (prototypeText == null)
				prototypeText = "Sample Text";

			component = new HTextArea(gui.root, gui.workspace, prototypeText) {

				{ multiline = false; }

				// Only text[0] is stored, so callers must pass at least one line.
				@Override public void setText(final String[] text) {
					try {
						field.set(target, text[0]);
						FieldEditor.this.postAction();
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				@Override public String[] getText() {
					try {
						// A null field gives a one-element array holding null.
						return new String[] { (String) field.get(target) };
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
						return new String[] { "" };
					}
				}

			};
		} else if (Enum.class.isAssignableFrom(type)) {
			// The raw Enum bound lets createEnumButton bind its type parameter E to the field's
			// enum class.
			final Class<? extends Enum> enumType = type.asSubclass(Enum.class);

			if (prototypeText == null)
				prototypeText = "Sample Text";

			final HComponent tmp = createEnumButton(gui, enumType, prototypeText);
			component = tmp;
		} else if (Vec2D.class.isAssignableFrom(type)) {
			// Column 0 holds the X and Y labels, and column 1 holds the editors, which get weight
			// 1.
			final HSizedGrid box = new HSizedGrid(gui.root, 2, 2);
			component = box;

			box.xWeights[1] = 1d;
			box.setInsets(0);
			box.ySpacing = gui.skin().scale(2);

			// Unlike the plain number branch, this branch honours PFormat, and it steps by 0.01
			// unless Increment says otherwise.
			String format = "#0.00";
			double increment = 0.01d;

			final PFormat fmt = field.getAnnotation(PFormat.class);
			if (fmt != null)
				format = fmt.value();

			final Increment incr = field.getAnnotation(Increment.class);
			if (incr != null)
				increment = incr.value();

			double min; {
				final Min mi = field.getAnnotation(Min.class);
				if (mi != null)
					min = mi.value();
				else
					min = -Double.MAX_VALUE;
			}

			double max; {
				final Max ma = field.getAnnotation(Max.class);
				if (ma != null)
					max = ma.value();
				else
					max = +Double.MAX_VALUE;
			}

			box.add(new HText(gui.root, "X"), 0, 0);
			box.add(new HNumberEditor(
				gui,
				defaultValue == null ? null : ((Vec2D) defaultValue).x,
				increment,
				format
			) {

				@Override
				public void setValue(double value) {
					try {
						// The field must already hold a Vec2D, because its other component is
						// copied into the replacement.
						final Vec2D current = (Vec2D) field.get(target);

						value = Clamp.clamp(value, min, max);
						// A new Vec2D replaces the old one, and current.y keeps Y unchanged while
						// X is edited.
						field.set(target, new Vec2D(value, current.y));

						FieldEditor.this.postAction();
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				@Override
				public double getValue() {
					try {
						return ((Vec2D) field.get(target)).x;
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
						return 0;
					}
				}

			}, 1, 0);
			box.add(new HText(gui.root, "Y"), 0, 1);
			box.add(new HNumberEditor(
				gui,
				defaultValue == null ? null : ((Vec2D) defaultValue).y,
				increment,
				format
			) {

				@Override
				public void setValue(double value) {
					try {
						final Vec2D current = (Vec2D) field.get(target);

						value = Clamp.clamp(value, min, max);
						// Mirrors the X editor, keeping current.x and replacing only Y.
						field.set(target, new Vec2D(current.x, value));

						FieldEditor.this.postAction();
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
					}
				}

				@Override
				public double getValue() {
					try {
						return ((Vec2D) field.get(target)).y;
					} catch (final IllegalArgumentException | IllegalAccessException e) {
						e.printStackTrace();
						return 0;
					}
				}

			}, 1, 1);
		} else {
			throw new IllegalArgumentException("Unsupported field type: " + type);
		}
	}

	/**
	 * Binds the enum type parameter E so that getValue can return the field's value as E; a null
	 * field passes through cast as null.
	 */
	protected <E extends Enum<E>> HComponent createEnumButton(
		final BastardGUI gui,
		final Class<E> enumType,
		final String prototypeText
	) {
		return new HEnumButton<E>(gui, prototypeText) {

			@Override
			protected void setValue(final E value) {
				try {
					field.set(target, value);
					FieldEditor.this.postAction();
				} catch (final IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
				}
			}

			@Override
			protected E getValue() {

				try {
					return enumType.cast(field.get(target));
				} catch (final IllegalArgumentException | IllegalAccessException e) {
					e.printStackTrace();
					return null;
				}
			}

		};
	}

	/**
	 * Hook called after every successful write from any widget this class builds; it does nothing
	 * unless overridden.
	 */
	protected void postAction() {}

}
