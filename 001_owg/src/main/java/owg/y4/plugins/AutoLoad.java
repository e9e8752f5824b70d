/*
 * Marks a plugin class for automatic loading; early() selects the early pass in Plugins.autoLoad.
 */
package owg.y4.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE}) public @interface AutoLoad {
	boolean early() default false;
}
