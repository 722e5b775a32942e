package cn.mirevo.teach.assistant.dao.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 封装的类F => 封装的类F
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MapF2F {
    /**
     * 允许key重复
     */
    boolean isAllowKeyRepeat() default true;

    /**
     * 允许同样的key值封装成的Value不同
     */
    boolean isAllowValueDifferentWithSameKey() default false;
}
