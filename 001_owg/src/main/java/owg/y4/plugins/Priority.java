/*
 * Runtime-visible class annotation carrying a single double priority value.
 */
package owg.y4.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME) @Target({ElementType.TYPE}) public @interface Priority {
	double value();
}
