/*
 * Creates JACOB Variant objects through reflection: newVariant loads the Variant class by name
 * from this class's loader and calls the public constructor whose first parameter is an int.
 */
package valdetor.email.mw.Outlook;

import com.jacob.com.Variant;

import java.lang.reflect.Constructor;

public class JacobHelper {

	/**
	 * Shared instance, created on the first call to getInstance.
	 */
	static JacobHelper one;
	
	public static JacobHelper getInstance () {
		if (one == null) {
			one = new JacobHelper ();
		}
		return one;
	}
	
	public Variant newVariant (int n) throws Exception {
		Class c = getClass ().getClassLoader ().loadClass ("com.jacob.com.Variant");	
        Constructor ctor = getMatchingConstructor (c, "int");
        return (Variant) ctor.newInstance (n);
	}

	@SuppressWarnings("rawtypes")
	Constructor getMatchingConstructor(Class c, String strFirstParm) {
	   
		Constructor ctor = null;
        // Type names are compared as plain strings, so a primitive int parameter matches "int". If
        // several constructors match, the last one found is kept, and null is returned when none
        // does.
        for (Constructor m : c.getConstructors ()) {
            if (m.getParameters ().length > 0 && 
            		m.getParameters () [0].getParameterizedType ().getTypeName ().equals (strFirstParm)) {
            	ctor = m;
            }
        }
        return ctor;
	}
}
