/*
 * Runtime-retained field annotation with two flags, serialize and deserialize, each true unless
 * explicitly set to false.
 */
package cn.renvario.gson.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD })
@Retention(RetentionPolicy.RUNTIME)
public @interface Expose {

	public abstract boolean serialize() default true ;
	
	public abstract boolean deserialize() default true ;
}
