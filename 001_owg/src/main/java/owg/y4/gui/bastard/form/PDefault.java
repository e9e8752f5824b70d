/*
 * Runtime annotation placed on a field that carries a single string value named value.
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PDefault {
	public String value();
}
