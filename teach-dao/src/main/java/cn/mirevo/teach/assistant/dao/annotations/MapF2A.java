/*
 * A marker annotation for methods with no attributes, kept at runtime so reflection can detect it.
 */
package cn.mirevo.teach.assistant.dao.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2A {
}
