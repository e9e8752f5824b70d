/*
 * Runtime field annotation giving the prototype text passed to check buttons, text areas and enum
 * buttons.
 */
package owg.y4.gui.bastard.form;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PrototypeText {
	public String value();
}
