/*
 * Runtime annotation on a field that supplies the label a boolean check button shows when false.
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FalseText {
	public String value();
}
