/*
 * Holds named query parameters in a hash map. Add throws if the name is already present, and
 * Replace throws if it is absent, so a caller picks one by whether the key already exists.
 */
package evgeny.converter2;

import java.util.HashMap;

public class ConverterDBDataParameter implements IConverterDBDataParameter
{
	private HashMap<String, Object> _data = new HashMap<String, Object>();

	public void Add(String strName, Object objValue) throws Exception
	{
		if (_data.containsKey(strName))
		{
			throw new Exception(String.format("The key '%s' already exists in parameters map", strName));
		}
		
		_data.put(strName, objValue);
	}

	public void Replace(String strName, Object objValue) throws Exception
	{
		if (!_data.containsKey(strName))
		{
			throw new Exception(String.format("The key '%s' not found in parameters map", strName));
		}
		
		_data.put(strName, objValue);
	}
	
	
	/**
	 * Returns the live map rather than a copy, so writes made through it skip the Add and Replace
	 * checks.
	 */
	public  HashMap<String, Object> GetAllParams(){
		return _data;
	}

	/**
	 * Returns null for a name that was never added.
	 */
	public Object GetValue(String strName){
		return _data.get(strName);
	}

	public void Clear(){
		_data.clear();
	}

}
