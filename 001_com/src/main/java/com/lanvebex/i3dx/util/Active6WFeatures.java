package com.lanvebex.i3dx.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * This class holds all active settings for the 6W-Tags. They are read once from
 * the environment variables when the class is initialized. If you want to
 * enable/disable a feature for your session, you have to change the
 * corresponding environment variable. The feature must then already be
 * contained in this class.
 */
public abstract class Active6WFeatures {

	private final static boolean DIRECT = false;
	private final static boolean ANTI = true;

	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.FIELD)
	public @interface Feature {
		String var();

		/**
		 * Use FALSE (DEFAULT) if the feature should be active when the
		 * environment variable <code>var</code> is defined.<br>
		 * <br>
		 * Use TRUE if the feature should be active unless the environment
		 * variable <code>NO_</code> + <code>var</code> is defined, e.g. for a
		 * flag called <code>NO_PRODUCTION_SERVER</code>
		 * <ul>
		 * <li>set <code>var</code> to <code>PRODUCTION_SERVER</code></li>
		 * <li>set <code>mode</code> to TRUE</li>
		 * </ul>
		 */
		boolean mode() default DIRECT;
	}

	private static final boolean isActive(String name) {
		// Presence alone counts: a variable set to an empty string or "false" still activates the
		// feature.
		if (null != System.getenv(name))
			return true;
		return false;
	}

	private static final boolean isActive(String name, boolean anti) {
		if (anti) {
			final String antiName = "NO_" + name;
			final boolean active = isActive(antiName);
			if (active)
				System.out.println(name + "->Not Active (" + antiName + " is defined)");
			else
				System.out.println(name + "->Active.");
			// In anti mode the result is inverted: active unless NO_ + var exists.
			return !active;
		}
		final boolean active = isActive(name);
		System.out.println(name + "->" + (active ? "" : "Not ") + "Active");
		return active;
	}

	private static void initAllFeatures() {
		// getFields returns only public fields, so a private or protected @Feature field is never
		// set.
		final Field[] fields = Active6WFeatures.class.getFields();
		for (int i = 0; i < fields.length; i++) {
			final Feature annotation = fields[i].getAnnotation(Feature.class);
			if (null != annotation)
				try {
					// A failure leaves that field null, so readers must handle null as well as
					// TRUE and FALSE.
					setFinalStatic(fields[i], isActive(annotation.var(), annotation.mode()) ? Boolean.TRUE : Boolean.FALSE);
				} catch (Throwable e) {
					System.err.println("ERROR while setting " + fields[i].getName());
					e.printStackTrace();
				}
		}
	}

	/**
	 * Sets the value of a static final field via reflection by temporarily
	 * removing its final modifier.
	 */
	private static void setFinalStatic(Field field, Object newValue) throws Exception {
		field.setAccessible(true);

		// Depends on the private "modifiers" field of java.lang.reflect.Field; if the runtime
		// hides it, the exception is caught per field in initAllFeatures.
		Field modifiersField = Field.class.getDeclaredField("modifiers");
		int modifiers = field.getModifiers();
		boolean bool = modifiersField.isAccessible();

		if (false == bool)
			modifiersField.setAccessible(true);
		// remove the final modifier
		modifiersField.setInt(field, modifiers & ~Modifier.FINAL);
		// Works only because the field is declared with a null initializer, which is not a
		// compile-time constant, so reads go to the field and see the new value.
		field.set(null, newValue);

		modifiersField.setInt(field, modifiers);
		// reset the access-attempt
		if (false == bool)
			modifiersField.setAccessible(false);
	}

	@Feature(var = "BETA3")
	public final static Boolean Beta3_6W = null;

	static {
		// Must run after all feature fields are initialized to null, so this block stays below
		// their declarations.
		initAllFeatures();
	}

}
