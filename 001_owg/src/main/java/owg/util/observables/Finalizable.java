/*
 * Runtime, inherited marker for types whose DisposableImpl constructor registers no leak warning.
 */
package owg.util.observables;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Finalizable {}
