/*
 * Runtime field annotation giving the lower clamp bound for number and Vec2D editor writes.
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Min {
	public double value();
}
