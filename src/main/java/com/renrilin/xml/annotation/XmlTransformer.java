package com.renrilin.xml.annotation;

import com.renrilin.xml.IXmlTransformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the class that turns a setting's value into its XML element and back. The class needs a
 * public no-argument constructor.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface XmlTransformer {
    Class<? extends IXmlTransformer<?>> value();
}
