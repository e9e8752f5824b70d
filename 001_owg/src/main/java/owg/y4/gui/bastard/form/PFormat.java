/*
 * Runtime field annotation giving the number format for Vec2D editors in place of "#0.00".
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PFormat {
	public String value();
}
