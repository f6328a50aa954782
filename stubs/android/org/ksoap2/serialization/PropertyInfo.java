// Stands for ksoap2-android's org.ksoap2.serialization.PropertyInfo (not served by the registries).
// Only the type constants the app passes to SoapHelper.Builder.addProperty.
package org.ksoap2.serialization;

public class PropertyInfo {
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class LONG_CLASS = Long.class;
}
