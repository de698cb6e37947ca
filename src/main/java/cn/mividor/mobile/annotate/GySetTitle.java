/*
 * Runtime-retained class annotation naming a string resource that RealizeSetTitle reads by
 * reflection.
 */
package cn.mividor.mobile.annotate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 自动设置TextView文本的注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface GySetTitle {
	String textResName();
}
