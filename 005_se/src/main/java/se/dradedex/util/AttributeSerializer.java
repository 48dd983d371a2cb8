package se.dradedex.util;

import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 *  Utility class that serializes objects (implementing the Bean pattern)
 * into XML attribute string.
 */
public class AttributeSerializer 
{
	/**
	 *  Converts a bean to a list of attributes.
	 *
	 * @param  bean  The bean to convert
	 * @return       The attribute string
	 */
	public String toAttributeString (Object bean)
	{
		try
		{
			// The bean's class needs an accessible no-argument constructor, and a fresh instance
			// supplies the defaults.
			Properties def = BeanBinder.getProperties (bean.getClass ().newInstance ());
			// Removed from the defaults so the class name is always written.
			def.remove ("class");

			Properties props = BeanBinder.getProperties (bean);
			props.put ("class", bean.getClass ().getName ());

			// Sorting by key keeps the attribute order stable between calls.
			Map<String, String> sorted = new TreeMap<String, String> ((Map) props);
			StringBuilder buf = new StringBuilder ();

			for (Map.Entry<String, String> e : sorted.entrySet ())
			{
				//Do not include default attributes
				if (e.getValue ().equals (def.getProperty (e.getKey ())))
					continue;

				buf.append (e.getKey ());
				buf.append ("=\"");
				buf.append (escapeQuotes (e.getValue ()));
				buf.append ("\" ");
			}

			return buf.toString ().trim ();
		}
		catch (Exception ex)
		{
			throw new RuntimeException (ex);
		}
	}


	/**
	 * Sets the properties from <code>props</code> on <code>templateBean</code>
	 * and copies all properties from <code>templateBean</code> to
	 * <code>existingBean</code> and returns it.
	 */
	public Object toBean (Properties props, Object existingBean, Object templateBean)
	{
		try
		{
			if (props != null)
				BeanBinder.setProperties (templateBean, props);
			Properties allProps = BeanBinder.getProperties (templateBean);
			// Copies every template property, so those absent from props take the template's
			// values, not the bean's previous ones.
			BeanBinder.setProperties (existingBean, allProps);
			return existingBean;
		}
		catch (Exception ex)
		{
			throw new RuntimeException (ex);
		}
	}
	
	
	/**
	 *  Converts a list of attributes to a bean, using a new instance of the
	 * bean's class as template.
	 *
	 * @param  props          The attributes
	 * @param  existingBean   The bean that receives the resulting values
	 * @return                The modified bean.
	 */
	public Object toBean (Properties props, Object existingBean)
	{
		try
		{
			Object templateBean = existingBean.getClass ().newInstance ();
			return toBean (props, existingBean, templateBean);
		}
		catch (IllegalAccessException | InstantiationException ex)
		{
			throw new RuntimeException (ex);
		}
	}

	
	private static String escapeQuotes (String s)
	{
		// Backslashes are escaped first so the backslashes added for quotes aren't doubled: a"b\
		// becomes a\"b\\.
		s = s.replace ("\\", "\\\\");
		return s.replace ("\"", "\\\"");
	}
}
