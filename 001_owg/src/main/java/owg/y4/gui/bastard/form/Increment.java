/*
 * Runtime field annotation giving the step for number and Vec2D editors, replacing the type-based
 * default.
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Increment {
	public double value();
}
