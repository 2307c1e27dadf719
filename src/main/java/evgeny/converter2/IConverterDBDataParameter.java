/*
 * Named parameters for IConverterDBData.Retrieve; Add and Replace may throw, and GetAllParams
 * returns all of them as a map.
 */
package evgeny.converter2;

import java.util.HashMap;

public interface IConverterDBDataParameter {
	
	void Add(String paramName, Object value) throws Exception;
	
	Object GetValue(String paramName);
	
	void Clear();

	HashMap<String, Object> GetAllParams();

	void Replace(String paramName, Object value) throws Exception;

}
