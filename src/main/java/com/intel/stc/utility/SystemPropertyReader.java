/*
 * Reads an Android system property by loading android.os.SystemProperties through the context's
 * class loader and calling its static get(String) by reflection.
 */
package com.intel.stc.utility;

import android.content.Context;

import java.lang.reflect.Method;

public final class SystemPropertyReader {
    
    public static String readSystemProperty(final Context context, final String key) {
        
        // default value
        String ret = "";
        try {
          ClassLoader cl = context.getClassLoader();
          Class<?> SystemProperties = cl.loadClass("android.os.SystemProperties");
          
          //Parameters Types
          @SuppressWarnings("rawtypes")
		  Class[] paramTypes= { String.class };
          Method get = SystemProperties.getMethod("get", paramTypes);

          //Parameters
          Object[] params = { new String(key) };
          // The receiver is ignored because get is a static method. An IllegalArgumentException is
          // rethrown; any other failure leaves the empty-string default.
          ret = (String) get.invoke(SystemProperties, params);
        } catch(IllegalArgumentException iAE) {
          throw iAE;
        } catch(Exception exp) {
        }
        return ret;
    }
}
